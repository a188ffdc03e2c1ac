/*
 * Implements InstanceHolder with a ConcurrentHashMap, so named objects can be set, fetched and
 * removed from several threads without extra locking.
 */
package com.mellelia.jackpot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceHolderImpl implements InstanceHolder {

    /**
     * コンストラクタ.
     */
    public InstanceHolderImpl() {
    }

    /**
     * 永続オブジェクトを設定.
     * @param keyName
     * @param obj
     */
    @Override
    public void set(final String keyName, final Object obj) {
        // ConcurrentHashMap rejects null keys and values, so set throws NullPointerException if
        // either is null.
        mHolder.put(keyName, obj);
    }

    /**
     * 永続オブジェクトを取得.
     * @param keyName
     * @return
     */
    @Override
    public Object get(final String keyName) {
        return mHolder.get(keyName);
    }

    /**
     * 永続オブジェクトを破棄.
     * @param keyName
     */
    @Override
    public void remove(final String keyName) {
        mHolder.remove(keyName);
    }

    private Map<String, Object> mHolder = new ConcurrentHashMap<String, Object>();
}
