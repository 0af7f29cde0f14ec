/*
 * Adapts a javax.crypto Mac to the Prf interface: the constructor looks up the Mac by algorithm
 * name, setKey keys it, and compute returns one complete MAC. Mac.doFinal resets the Mac to its
 * keyed state, so compute can run repeatedly under the same key, as Pbkdf2 does.
 */
package crypto.derivation;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacPrf implements Prf {

    private Mac mac;
    private int macLength;
    private String algorithm;

    public HmacPrf(String algorithm) {
        this.algorithm = algorithm;

        try {
            this.mac = Mac.getInstance(algorithm);
            this.macLength = mac.getMacLength();
            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] compute(byte[] data) {
        return mac.doFinal(data);
    }

    @Override
    public int getLength() {
        return macLength;
    }

    @Override
    public void setKey(byte[] key) {
        try {
            // Must run before compute, update or finish, because an unkeyed Mac rejects those
            // calls.
            mac.init(new SecretKeySpec(key, algorithm));

        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
    
    public byte[] finish() {
        return mac.doFinal();
    }
    
    public void update(byte[] data, int start, int length) {
        try {
            mac.update(data, start, length);

        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }
}
