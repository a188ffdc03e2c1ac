/*
 * Keeps a per-slot table of contents of cached files under a base directory, stored as an XML file
 * named toc through Simple XML. getInstance keeps one instance per slot id in the Unity activity,
 * and initialize must run before any other method: it sets the paths, loads the TOC and drops
 * entries whose files are gone. Queries take the shared read lock and changes take the exclusive
 * write lock. A change marks the TOC unsaved until flush or dispose writes it. Entry paths are
 * relative and are joined to the base path by getFullPathCore.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class FileSystem {

    /**
     * インスタンス取得.
     * @param aSlotId
     * @return
     */
    public static synchronized FileSystem getInstance(final String aSlotId) {
        // The cast requires the current activity to implement InstanceHolder. The class-level lock
        // stops two callers for one slot id from both creating an instance.
        InstanceHolder holder = (InstanceHolder)UnityPlayer.currentActivity;
        if (holder.get(FILE_SYSTEM_PREFIX + aSlotId) == null) {
            holder.set(FILE_SYSTEM_PREFIX + aSlotId, new FileSystem());
        }
        return (FileSystem)holder.get(FILE_SYSTEM_PREFIX + aSlotId);
    }

    /**
     * 指定パスのファイルのバージョンを取得します.
     * @param aPath
     * @return
     */
    public int getVersion(final String aPath) {
        // -1 means the path has no TOC entry.
        int result = -1;
        READ_LOCK.lock();
        try {
            if (!mToc.contains(aPath)) {
                return result;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
            result = entry.getVersion();
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * ファイルのパスのフルパスを取得します.
     * @param aPath
     * @param needCheckExist
     * @return
     */
    public String getFullPath(final String aPath, final boolean needCheckExist) {
        // With needCheckExist false the path is joined even when it has no entry; with true, an
        // unknown path yields the empty string. Neither case looks at the disk.
        String result = "";
        READ_LOCK.lock();
        try {
            if (needCheckExist) {
                if (!mToc.contains(aPath)) {
                    return result;
                }
            }
            result = getFullPathCore(aPath);
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定パスのファイルの使用サイズを取得します.
     * @param aPath
     * @return
     */
    public long getUsedSize(final String aPath) {
        // There are three outcomes: -1 when there is no TOC entry, 0 when the entry exists but its
        // file is gone, and otherwise the file length in bytes.
        long result = -1;
        READ_LOCK.lock();
        try {
            if (!mToc.contains(aPath)) {
                return result;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            if (!file.exists()) {
                result = 0;
                return result;
            }
            result = file.length();
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグファイルの使用サイズを取得します.
     * @param aTag
     * @return
     */
    public long getUsedSizeByTag(final String aTag) {
        // Sums the lengths of files whose entry tag equals aTag; entries whose files are missing
        // are logged and add nothing.
        long result = 0;
        READ_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                if (aTag.equals(item.getValue().getTag())) {
                    String fullPath = getFullPathCore(item.getValue().getPath());
                    File file = new File(fullPath);
                    if (!file.exists()) {
                        Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                        continue;
                    }
                    result += file.length();
                }
            }
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグ群ファイルの使用サイズを取得します.
     * @param aTags
     * @return
     */
    public long getUsedSizeByTags(final String[] aTags) {
        // For each entry the first listed tag equal to its tag decides, and a present file is
        // counted once. Example: tags a and b, with entries tagged a (100 bytes), b (50) and c
        // (10), give 150.
        long result = 0;
        if (aTags == null || aTags.length <= 0) {
            return result;
        }
        READ_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                for (String tag : aTags) {
                    if (tag.equals(item.getValue().getTag())) {
                        String fullPath = getFullPathCore(item.getValue().getPath());
                        File file = new File(fullPath);
                        if (!file.exists()) {
                            Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                            continue;
                        }
                        result += file.length();
                        break;
                    }
                }
            }
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 全ファイルの使用サイズを取得します.
     * @return
     */
    public long getUsedSizeAll() {
        // Only files still on disk count, so the sum can be smaller than the TOC suggests.
        long result = 0;
        READ_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(item.getValue().getPath());
                File file = new File(fullPath);
                if (!file.exists()) {
                    Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                    continue;
                }
                result += file.length();
            }
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * ファイルの最終更新時刻を取得します.
     * @param aPath
     * @return
     */
    public String getLastAccessTime(final String aPath) {
        String result;
        READ_LOCK.lock();
        try {
            // Returns null when the path has no TOC entry or its file is missing.
            if (!mToc.contains(aPath)) {
                return null;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            if (!file.exists()) {
                Log.d(mId + entry + "Cannot find file. " + "FullPath: " + fullPath);
                return null;
            }
            // The value is File.lastModified, the modification time, formatted by this thread's
            // yyyy/MM/dd HH:mm:ss formatter in the default time zone.
            Long lastModifiedTime = file.lastModified();
            result = SDF.get().format(lastModifiedTime);
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグファイルの最終更新時刻を取得します.
     * @param aTag
     * @return
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeByTag(final String aTag) {
        LastAccessTimePathSetDataForUnity result;
        READ_LOCK.lock();
        try {
            // Each entry with the tag whose file exists adds one pair of path and formatted time.
            // A tag that matches nothing gives an empty list.
            List<LastAccessTimePathSet> sets = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                if (aTag.equals(item.getValue().getTag())) {
                    String fullPath = getFullPathCore(item.getValue().getPath());
                    File file = new File(fullPath);
                    if (!file.exists()) {
                        Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                        continue;
                    }
                    Long lastModifiedTime = file.lastModified();
                    sets.add(new LastAccessTimePathSet(item.getValue().getPath(), SDF.get().format(lastModifiedTime)));
                }
            }
            result = new LastAccessTimePathSetDataForUnity(sets);
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグ群ファイルの最終更新時刻を取得します.
     * @param aTags
     * @return
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeByTags(final String[] aTags) {
        LastAccessTimePathSetDataForUnity result;
        READ_LOCK.lock();
        try {
            List<LastAccessTimePathSet> sets = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                // A missing file leaves the tag loop at once, and a present one adds one pair, so
                // each entry adds at most one pair.
                for (String tag : aTags) {
                    if (tag.equals(item.getValue().getTag())) {
                        String fullPath = getFullPathCore(item.getValue().getPath());
                        File file = new File(fullPath);
                        if (!file.exists()) {
                            Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                            break;
                        }
                        Long lastModifiedTime = file.lastModified();
                        sets.add(new LastAccessTimePathSet(item.getValue().getPath(), SDF.get().format(lastModifiedTime)));
                        break;
                    }
                }
            }
            result = new LastAccessTimePathSetDataForUnity(sets);
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 全ファイルの最終更新時刻を取得します.
     * @return
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeAll() {
        LastAccessTimePathSetDataForUnity result;
        READ_LOCK.lock();
        try {
            List<LastAccessTimePathSet> sets = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(item.getValue().getPath());
                File file = new File(fullPath);
                if (!file.exists()) {
                    Log.d(mId + item + "Cannot find file. " + "FullPath: " + fullPath);
                    continue;
                }
                Long lastModifiedTime = file.lastModified();
                sets.add(new LastAccessTimePathSet(item.getValue().getPath(), SDF.get().format(lastModifiedTime)));
            }
            result = new LastAccessTimePathSetDataForUnity(sets);
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * ファイルの数を取得します.
     * @return
     */
    public int getCount() {
        int result = 0;
        READ_LOCK.lock();
        try {
            // Counts TOC entries, not files on disk.
            result = mToc.getCount();
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグを持つファイルの数を取得します.
     * @param aTag
     * @return
     */
    public int getCountByTag(final String aTag) {
        int result = 0;
        READ_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                if (aTag.equals(item.getValue().getTag())) {
                    result++;
                }
            }
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグ群のいずれかを持つファイルの数を取得します.
     * @param aTags
     * @return
     */
    public int getCountByTags(final String[] aTags) {
        int result = 0;
        READ_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                // break keeps an entry that matches several listed tags from being counted twice.
                for (String tag : aTags) {
                    if (tag.equals(item.getValue().getTag())) {
                        result++;
                        break;
                    }
                }
            }
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定パスのファイルが存在するか確認します
     * @param aPath
     * @param needCheckExist
     * @return
     */
    public boolean isContains(final String aPath, final boolean needCheckExist) {
        // With needCheckExist false only the TOC entry is tested; with true the file must also
        // exist on disk.
        boolean result = false;
        READ_LOCK.lock();
        try {
            if (!mToc.contains(aPath)) {
                return result;
            }
            if (!needCheckExist) {
                result = true;
                return result;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            result = file.exists();
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定パスのファイルの存在及びバージョンチェックを行い更新が必要か判定します.
     * @param aPath
     * @param aVersion
     * @return
     */
    public boolean verifyNeedUpdate(final String aPath, final int aVersion) {
        // Returns true (update needed) when there is no entry, when the stored version differs
        // from aVersion, or when the file is missing. Example: stored version 3 and aVersion 4
        // give true; equal versions with a present file give false.
        boolean result = true;
        READ_LOCK.lock();
        try {
            if (!mToc.contains(aPath)) {
                return result;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
            if (entry.getVersion() != aVersion) {
                return result;
            }
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            result = !file.exists();
        } finally {
            READ_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定パスに対して内部情報の変更を行います.
     * ※ファイルがなければ変更できません.
     * @param aPath
     * @param aTag
     * @param aVersion
     * @return
     */
    public boolean modify(final String aPath, final String aTag, final int aVersion) {
        // The file must already exist on disk. The entry is then inserted, or replaced with the
        // new tag and version, and stays unsaved until flush.
        boolean result = false;
        WRITE_LOCK.lock();
        try {
            String fullPath = getFullPathCore(aPath);
            File file = new File(fullPath);
            if (!file.exists()) {
                Log.d("[" + mId + "]Cannot find file. " + "FullPath: " + fullPath);
                return result;
            }
            mToc.modify(new FileSystemEntry(aPath, aTag, aVersion));
            mSaved = false;
            result = true;
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定パスのファイルを削除します.
     * @param aPath
     * @return
     */
    public boolean remove(final String aPath) {
        boolean result = false;
        WRITE_LOCK.lock();
        try {
            // The result reports only whether a TOC entry was removed. The file under aPath is
            // deleted even when no entry exists, and a failed delete is not reported.
            if (mToc.contains(aPath)) {
                FileSystemEntry entry = mToc.getFileSystemEntry(aPath);
                result = mToc.remove(entry.getPath());
                if (result) {
                    mSaved = false;
                }
            }
            String fullPath = getFullPathCore(aPath);
            File file = new File(fullPath);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    /**
     * 指定タグを持つパスのファイルを削除します.
     * @param aTag
     * @return
     */
    public StringsForUnity getRemoveByTag(final String aTag) {
        List<String> result;
        WRITE_LOCK.lock();
        try {
            result = new ArrayList<String>();
            // Iterates over a copy of the map, because removing from a HashMap while iterating it
            // throws ConcurrentModificationException. A null tag matches nothing and gives an
            // empty list.
            for (Map.Entry<String, FileSystemEntry> item : new HashMap<String, FileSystemEntry>(mToc.getEntries()).entrySet()) {
                if (aTag != null && aTag.equals(item.getValue().getTag())) {
                    String path = item.getValue().getPath();
                    if (mToc.remove(path)) {
                        result.add(path);
                        mSaved = false;
                    }
                    String fullPath = getFullPathCore(path);
                    File file = new File(fullPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        return new StringsForUnity(result.toArray(new String[0]));
    }

    /**
     * 指定タグ群のいずれかを持つパスのファイルを削除します.
     * @param aTags
     * @return
     */
    public TaggedPathSetDataForUnity getRemoveByTags(final String[] aTags) {
        List<TaggedPathSet> result;
        WRITE_LOCK.lock();
        try {
            result = new ArrayList<TaggedPathSet>();
            for (Map.Entry<String, FileSystemEntry> item : new HashMap<String, FileSystemEntry>(mToc.getEntries()).entrySet()) {
                for (String tag : aTags) {
                    // The returned pair records the first listed tag that matched the entry.
                    if (tag.equals(item.getValue().getTag())) {
                        String path = item.getValue().getPath();
                        if (mToc.remove(path)) {
                            result.add(new TaggedPathSet(tag, item.getValue().getPath()));
                            mSaved = false;
                        }
                        String fullPath = getFullPathCore(path);
                        File file = new File(fullPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                    }
                }
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        return new TaggedPathSetDataForUnity(result);
    }

    /**
     * 存在しないファイルを削除します.
     * @return
     */
    public StringsForUnity getRemoveNotExistFiles() {
        WRITE_LOCK.lock();
        try {
            // Only TOC entries are dropped here, since their files are already absent; the
            // returned strings are those entries' paths.
            return removeNotExistFilesCore();
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * 全ファイルを削除します.
     */
    public void clear() {
        WRITE_LOCK.lock();
        try {
            // Deletes every listed file, then empties the TOC and deletes the toc file. Because
            // mSaved becomes false, a later flush writes an empty TOC file again.
            for (Map.Entry<String, FileSystemEntry> item : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(item.getValue().getPath());
                File file = new File(fullPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            mToc.clear();
            mSaved = false;
            File tocFile = new File(mTocFilePath);
            if (tocFile.exists()) {
                tocFile.delete();
            }
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * 内部変更されたTOC情報をファイルシステムに適用します.
     * @return
     */
    public boolean flush() {
        boolean result;
        WRITE_LOCK.lock();
        try {
            result = flushCore();
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    /**
     * コンストラクタを隠蔽します.
     */
    private FileSystem() {
        // 何もしない
    }

    /**
     * initialize.
     * @param id
     * @param basePath
     */
    public void initialize(final String id, final String basePath) {
        // Sets the base path and TOC path, then builds mToc in loadToc. The following cleanup can
        // leave the TOC unsaved until flush.
        mId = id;
        mBasePath = basePath;
        mTocFilePath = getFullPathCore(TOC_FILE_NAME);
        mDisposed = false;
        mSaved = true;
        loadToc();
        removeNotExistFilesCore();
    }

    /**
     * dispose.
     */
    public void dispose() {
        // The unlocked check is a quick exit. The second check, made under the lock, stops two
        // concurrent disposers from both flushing.
        if (mDisposed) {
            return;
        }
        // This runs under the write lock while it writes the TOC and sets mToc to null. Any later
        // call on this instance fails when it reaches mToc.
        WRITE_LOCK.lock();
        try {
            if (!mDisposed) {
                flushCore();
            }
            mToc = null;
            mDisposed = true;
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * TOC情報の読み込みをします.
     */
    private void loadToc() {
        // With no toc file, createFolderAndFile makes the directories and an empty toc file. A TOC
        // that is empty or cannot be read is logged and skipped, and mToc is then created empty
        // below if it is still null.
        Serializer serializer = new Persister(FORMAT);
        File file = new File(mTocFilePath);
        if (file.exists()) {
            try {
                FileSystemToc loadedToc = serializer.read(FileSystemToc.class, file);
                if (loadedToc != null && loadedToc.getCount() > 0) {
                    mToc = new FileSystemToc();
                    for (Map.Entry<String, FileSystemEntry> entry : loadedToc.getEntries().entrySet()) {
                        // Entries are copied through modify, so each map key is the entry's own
                        // path attribute.
                        mToc.modify(entry.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e(e.getMessage(), e);
            }
        } else {
            createFolderAndFile();
        }
        if (mToc == null) {
            mToc = new FileSystemToc();
        }
    }

    /**
     * 存在しないファイルの削除をします.
     * @return
     */
    private StringsForUnity removeNotExistFilesCore() {
        List<String> result = new ArrayList<String>();
        // Iterates over a copy so that entries can be removed from the live map. Each path whose
        // file is missing is returned.
        Map<String, FileSystemEntry> copiedEntries = new HashMap<String, FileSystemEntry>(mToc.getEntries());
        for (Map.Entry<String, FileSystemEntry> item : copiedEntries.entrySet()) {
            String fullPath = getFullPathCore(item.getValue().getPath());
            File file = new File(fullPath);
            if (!file.exists()) {
                result.add(item.getValue().getPath());
                if (mToc.remove(item.getValue().getPath())) {
                    mSaved = false;
                }
            }
        }
        return new StringsForUnity(result.toArray(new String[0]));
    }

    /**
     * ファイルのパスのフルパスを取得します.
     * @param aPath
     * @return
     */
    private String getFullPathCore(final String aPath) {
        // A null or empty path yields the base path itself; otherwise a slash joins the two. For
        // example, base "base" and path "img/a.png" give "base/img/a.png".
        return (aPath == null || aPath.isEmpty()) ? mBasePath :
                                                    mBasePath + "/" + aPath;
    }

    /**
     * 内部変更されたTOC情報をファイルシステムに適用します.
     * @return
     */
    private boolean flushCore() {
        boolean result = true;
        // A TOC that is already saved is not written, and the method returns true.
        if (mSaved) {
            return result;
        }
        Serializer serializer = new Persister(FORMAT);
        File file = new File(mTocFilePath);
        try {
            serializer.write(mToc, file);
        } catch (Exception e) {
            result = false;
            Log.e(e.getMessage(), e);
        }
        // mSaved stays false when the write fails, so a later flush or dispose retries it.
        mSaved = result;
        return result;
    }

    public void createFolderAndFile() {
        // Walks the TOC path one segment at a time, creating each missing directory and the toc
        // file last. For "/a/b/toc" the segments are "", "a", "b" and "toc", so it creates /a,
        // then /a/b, then the file /a/b/toc. A path without a slash returns at once.
        String[] folders = mTocFilePath.split("/");
        if (folders.length <= 1) {
            return;
        }

        String targetPath = folders[0];

        for (int i = 1; i < folders.length; i++) {
            targetPath += "/" + folders[i];

            File file = new File(targetPath);
            if (file.exists()) {
                continue;
            }

            // tocはファイルとして作成する
            if (TOC_FILE_NAME.equals(folders[i])) {

                try {
                    file.createNewFile();
                } catch (Exception e) {
                    Log.e(e.getMessage(), e);
                }
            }
            else {
                // それ以外はフォルダとして作成する
                file.mkdir();
            }
        }
    }

    /**
     * TOC情報.
     */
    private FileSystemToc mToc;

    /**
     * XML宣言.
     */
    private final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * シリアライザフォーマット.
     */
    private final Format FORMAT = new Format(XML_DECLARATION);

    /**
     * 日付フォーマット. SimpleDateFormat is not thread-safe and readers share the read lock, so
     * each thread has its own.
     */
    private final ThreadLocal<SimpleDateFormat> SDF = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        }
    };

    /**
     * TOC情報格納パス.
     */
    private String mTocFilePath;

    /**
     * ベースパス.
     */
    private String mBasePath;

    /**
     * TOC情報ファイル名.
     */
    private final String TOC_FILE_NAME = "toc";

    /**
     * ロック.
     */
    private final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);

    /**
     * 読み取りロック.
     */
    private final Lock READ_LOCK = LOCK.readLock();

    /**
     * 書き込みロック.
     */
    private final Lock WRITE_LOCK = LOCK.writeLock();

    /**
     * 保存済みフラグ.
     */
    private boolean mSaved;

    /**
     * 破棄済みフラグ.
     */
    private boolean mDisposed;

    /**
     * FileSystem識別子.
     */
    public static final String FILE_SYSTEM_PREFIX = "FileSystem_";

    /**
     * ログ識別用ID.
     */
    private String mId;
}
