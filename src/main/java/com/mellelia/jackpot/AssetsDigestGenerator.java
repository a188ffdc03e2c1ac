/*
 * Computes a lowercase hex digest of an asset bundled with the current Unity activity. open opens
 * the asset stream in the constructor, available reports whether that worked, get reads the stream
 * to its end through a MessageDigest, and close releases it. get consumes the stream, so a second
 * get on the same instance reads no further bytes.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetsDigestGenerator implements Closeable {

    /**
     * オープンします.
     * @param path
     * @return
     */
    public static AssetsDigestGenerator open(final String path) {
        return new AssetsDigestGenerator(path);
    }

    /**
     * ファイルが存在するか確認します.
     * @return
     */
    public boolean available() {
        return mStream != null;
    }

    /**
     * ファイルのハッシュ値を取得します.
     * @param algorithm
     * @return
     */
    public String get(final String algorithm) {
        String result = null;
        if (available()) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                // Returns null when the platform does not know the algorithm name; a read error
                // below also returns null.
                return result;
            }

            byte[] buffer = new byte[8192];
            int numRead = 0;
            // numRead starts at 0 so the loop runs at least once; reads of zero bytes add nothing,
            // and -1 ends the loop.
            while (numRead != -1) {
                try {
                    numRead = mStream.read(buffer);
                } catch (IOException e) {
                    return result;
                }
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] bytes = digest.digest();
            BigInteger bi = new BigInteger(1, bytes);
            // The width is twice the digest length so leading zero bytes keep their digits; a
            // 16-byte digest gives the pattern %032X and 32 hex characters.
            String hash = String.format("%0" + (bytes.length << 1) + "X", bi);
            result = hash.toLowerCase();
        }
        return result;
    }

    /**
     * クローズします.
     */
    @Override
    public void close() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                // 何もしない
            }
            // Clearing the field makes available false and turns later close calls into no-ops.
            mStream = null;
        }
    }

    /**
     * コンストラクタ.
     * @param path
     */
    private AssetsDigestGenerator(final String path) {
        try {
            // If the asset cannot be opened, the stream stays null and available returns false.
            mStream = UnityPlayer.currentActivity.getAssets().open(path);
        } catch (IOException e) {
            // 無視
        }
    }

    /**
     * InputStreamメンバ.
     */
    private InputStream mStream;
}
