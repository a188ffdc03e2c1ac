/*
 * Holds one TOC record, a relative path, a tag and an integer version, which Simple XML writes as
 * an element named e with attributes p, t and v. The copy constructor lets the TOC store and
 * return separate copies, so changing a returned object leaves the stored record unchanged.
 */
package com.mellelia.jackpot;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "e")
public class FileSystemEntry {
    /**
     * コンストラクタ.
     */
    public FileSystemEntry() {}

    /**
     * コンストラクタ.
     * @param path パス
     * @param tag タグ
     * @param version バージョン
     */
    public FileSystemEntry(final String path, final String tag, final int version) {
        mPath = path;
        mTag = tag;
        mVersion = version;
    }

    /**
     * コピーコンストラクタ.
     */
    public FileSystemEntry(final FileSystemEntry entry) {
        // A null entry throws NullPointerException, which is why FileSystem checks contains before
        // it asks the TOC for an entry.
        mPath = entry.getPath();
        mTag = entry.getTag();
        mVersion = entry.getVersion();
    }

    /**
     * パスを取得します.
     */
    public String getPath() {
          return mPath;
      }

    /**
     * パスを設定します.
     */
    public void setPath(final String path) {
        mPath = path;
    }

    /**
     * タグを取得します.
     */
    public String getTag() {
        return mTag;
    }

    /**
     * タグを設定します.
     */
    public void setTag(final String tag){
        mTag = tag;
    }

    /**
     * バージョンを取得します.
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * バージョンを設定します.
     */
    public void setVersion(final int version) {
        mVersion = version;
    }

    /**
     * パス
     */
    @Attribute(name = "p")
    private String mPath = "";

    /**
     * タグ
     */
    @Attribute(name = "t")
    private String mTag = "";

    /**
     * バージョン
     */
    @Attribute(name = "v")
    private int mVersion;
}
