/*
 * Holds the inputs of a key derivation, namely algorithm name, PRF name, salt, iteration count and
 * an optional key, storing the arrays as given without copying them; Pbkdf2 reads the algorithm,
 * salt and iterations through the getters.
 */
package crypto.derivation;

public class DerivationParams {

    protected String algorithm;
    protected String prfName;
    protected byte[] salt;
    protected int iterations;
    protected byte[] key;

    
    public DerivationParams(String algorithm, String prfName, byte[] salt, int iterations) {
        this(algorithm, prfName, salt, iterations, null);
    }
    
    public DerivationParams(String algorithm, String prfName, byte[] salt, int iterations, byte[] key) {
        this.algorithm = algorithm;
        this.prfName = prfName;
        this.salt = salt;
        this.iterations = iterations;
        this.key = key;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getIterations() {
        return iterations;
    }

    public byte[] getSalt() {
        return salt;
    }
}
