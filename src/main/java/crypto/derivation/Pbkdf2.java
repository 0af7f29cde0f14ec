/*
 * Derives a key from a password in PBKDF2 style. deriveKey keys the PRF with the password bytes,
 * then deriveBlocks produces ceil(keySize / PRF length) blocks and trims their concatenation to
 * keySize. Each block is the XOR of iterationCount chained PRF outputs over the salt followed by
 * the big-endian block index. Without an explicit Prf, an HmacPrf for the parameters' algorithm is
 * created on first use and reused afterwards.
 */
package crypto.derivation;

import net.lingala.zip4j.util.Zip4jUtil;

public class Pbkdf2 {

    private DerivationParams params;
    private Prf prf;

    
    public Pbkdf2(DerivationParams params) {
        this(params, null);
    }
    
    public Pbkdf2(DerivationParams params, Prf hmac) {
        this.params = params;
        this.prf = hmac;       
    }

    private byte[] deriveBlocks(Prf hmac, byte[] salt, int iterationCount, int keyLength) {
        byte[] s = salt == null ? new byte[0] : salt;

        int digestLength = hmac.getLength();
        // Example: keyLength 32 with a 20-byte digest gives 2 blocks and lastBlockLength 12, so 40
        // bytes are produced and cut to 32 below; keyLength 40 gives 2 full blocks and no trim.
        int blockCount = ceilDiv(keyLength, digestLength);
        int lastBlockLength = keyLength - (blockCount - 1) * digestLength;

        byte[] output = new byte[blockCount * digestLength];
        int outputOffset = 0;

        for (int blockIndex = 1; blockIndex <= blockCount; ++blockIndex) {
            fillBlock(output, outputOffset, hmac, s, iterationCount, blockIndex);

            outputOffset += digestLength;
        }

        if (lastBlockLength < digestLength) {
            // trim the output to the requested key length
            byte[] adjusted = new byte[keyLength];
            System.arraycopy(output, 0, adjusted, 0, keyLength);
            output = adjusted;            
        }
        
        return output;
    }

    // XOR of the iterated PRF outputs over salt || blockIndex
    private void fillBlock(byte[] output, int outputOffset, Prf hmac, byte[] s, int iterationCount, int blockIndex) {

        int digestLength = hmac.getLength();
        byte[] blockLength = new byte[digestLength];        
        byte[] blockInput = new byte[s.length + 4];
        
        System.arraycopy(s, 0, blockInput, 0, s.length);        
        writeBigEndianInt(blockInput, s.length, blockIndex);

        // The first pass hashes salt || index, each later pass hashes the previous output, and all
        // outputs are XORed together; an iterationCount of 0 leaves the block all zeros.
        for (int i = 0; i < iterationCount; ++i) {
            blockInput = hmac.compute(blockInput);
            xorInto(blockLength, blockInput);
        }

        System.arraycopy(blockLength, 0, output, outputOffset, digestLength);
    }

    private void initKey(byte[] password) {
        if (prf == null) {
            prf = new HmacPrf(params.getAlgorithm());
        }
        
        prf.setKey(password);
    }

    private int ceilDiv(int x, int y) {
        return x / y + (x % y > 0 ? 1 : 0);
    }

    private void xorInto(byte[] output, byte[] extra) {
        for (int i = 0; i < output.length; ++i) {
            output[i] ^= extra[i];
        }
    }

    /**
     * Example: value 258 gives the bytes 0, 0, 1, 2.
     */
    protected void writeBigEndianInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (255 & (value / 16777216)); 
        buffer[offset + 1] = (byte) (255 & (value / 65536));
        buffer[offset + 2] = (byte) (255 & (value / 256)); 
        buffer[offset + 3] = (byte) (255 & (value)); 
    }


    public byte[] deriveKey(char[] password, int keySize) {
        if (password == null) {
            throw new NullPointerException();
        }

        initKey(Zip4jUtil.convertCharArrayToByteArray(password, true));

        // A keySize of 0 means one PRF output length, e.g. 20 bytes for a 20-byte MAC.
        if (keySize == 0) {
            keySize = prf.getLength();
        }

        return deriveBlocks(prf, params.getSalt(), params.getIterations(), keySize);
    }
}
