/*
 * Keyed pseudorandom function used by Pbkdf2: set the key, then compute fixed-length outputs.
 */
package crypto.derivation;

interface Prf {

    byte[] compute(byte[] data);

    int getLength();

    void setKey(byte[] key);
}
