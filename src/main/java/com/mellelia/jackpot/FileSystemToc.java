/*
 * Maps relative paths to FileSystemEntry records, and serializes as a toc element with a format
 * attribute f and one inline entry element per record, each keyed by a path attribute. modify
 * stores a copy keyed by the entry's own path, so writing the same path twice replaces the first
 * record.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * ファイルシステムのTOC情報
 */
@Root(name = "toc")
public class FileSystemToc{
    /**
     * コンストラクタ.
     */
    public FileSystemToc() {}

    /**
     * エントリを作る.
     * ※既にエントリが含まれているなら上書きします.
     */
    public void modify(final FileSystemEntry entry) {
        mEntries.put(entry.getPath(), new FileSystemEntry(entry));
    }

    /**
     * 指定したパスのエントリが含まれるか判定します.
     * @param path パス
     * @return 含まれるならtrue
     */
    public boolean contains(final String path) {
        return mEntries.containsKey(path);
    }

    /**
     * エントリをキーから削除します.
     * @param path パス
     * @return 削除に成功したらtrue
     */
    public boolean remove(final String path) {
        boolean result = false;
        // Returns false and changes nothing when the path is absent; FileSystem uses the result to
        // decide whether the TOC became unsaved.
        if (mEntries.containsKey(path)) {
            mEntries.remove(path);
            result = true;
        }
        return result;
    }

    /**
     * エントリを全削除します.
     */
    public void clear() {
        mEntries.clear();
    }

    /**
     * フォーマットバージョンを取得します.
     * @return フォーマットバージョン
     */
    public String getFormatVersion() {
        return mFormatVersion;
    }

    /**
     * エントリ群を取得します.
     * @return エントリの集合体
     */
    public Map<String, FileSystemEntry> getEntries() {
        // Returns the live map, not a copy; callers that remove entries while iterating copy it
        // first.
        return mEntries;
    }

    /**
     * 指定したパスのエントリの複製を取得します.
     * @param path パス
     * @return エントリの複製
     */
    public FileSystemEntry getFileSystemEntry(String path) {
        // Returns a copy, so changing it leaves the stored entry as it is. A path with no entry
        // throws, because the copy constructor reads a null entry.
        return new FileSystemEntry(mEntries.get(path));
    }

    /**
     * 指定したパスのエントリを複製して登録し直します.
     * @param path パス
     */
    public void setFileSystemEntry(String path) {
        // Replaces the stored entry with a fresh copy of itself; an unknown path throws in the
        // same way.
        modify(mEntries.get(path));
    }

    /**
     * エントリ数を取得します.
     */
    public int getCount() {
        return mEntries.size();
    }

    /**
     * フォーマットバージョン
     */
    @Attribute(name = "f")
    private String mFormatVersion = "1";

    /**
     * エントリ群
     */
    @ElementMap(entry = "es", key = "path", attribute = true, inline = true, name = "e", required = false)
    private Map<String, FileSystemEntry> mEntries = new HashMap<String, FileSystemEntry>();
}
