/*
 * Holds, unchanged after construction, the key store, its password, the trust store, the
 * client-auth flag and the cipher suites that HTTPServer reads when it starts.
 */
package com.ws.wbem.client.adapter.common;

/**
 * The TLS settings of an HTTPServer. With no key store the server speaks plain HTTP.
 */
public class TLSInfo
{
    private final boolean mNeedClientAuth;
    private final String mKeyStore;
    /**
     * Also used for the trust store, and turned into a char array only when not null.
     */
    private final String mKeyStorePassword;
    private final String mTrustStore;
    /**
     * Kept as the array passed in, with no copy, so later changes to that array are seen by the
     * next start.
     */
    private final String[] mCiphers;

    /**
     * @param needClientAuth - clients must present a certificate that the trust store trusts
     * @param keyStore - the key store file holding the server's key, or null for plain HTTP
     * @param keyStorePassword - the password of the key store
     * @param trustStore - the trust store file for client certificates, read with the key store's
     *        password, or null
     * @param ciphers - the enabled cipher suites, or null for the defaults
     */
    public TLSInfo(boolean needClientAuth, String keyStore, String keyStorePassword, String trustStore,
        String[] ciphers)
    {
        mNeedClientAuth = needClientAuth;
        mKeyStore = keyStore;
        mKeyStorePassword = keyStorePassword;
        mTrustStore = trustStore;
        mCiphers = ciphers;
    }

    /**
     * Whether HTTPS requires client certificates; it has no effect when there is no key store,
     * since the server then speaks plain HTTP.
     */
    public boolean isNeedClientAuth()
    {
        return mNeedClientAuth;
    }

    public String getKeyStore()
    {
        return mKeyStore;
    }

    public String getKeyStorePassword()
    {
        return mKeyStorePassword;
    }

    public String getTrustStore()
    {
        return mTrustStore;
    }

    public String[] getCiphers()
    {
        return mCiphers;
    }
}
