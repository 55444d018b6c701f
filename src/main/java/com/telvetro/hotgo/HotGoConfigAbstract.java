/*
 * Holds the two lookup tables the hot-update code checks against and fills them from JSON arrays.
 * SyncSetUp loads check_variable.json into CheckVarTable keyed by id, then check_data_hash.json
 * into CheckDataHashTable keyed by pathname. Subclasses decide where the text comes from through
 * SyncLoadConfigFile, and how one split file is fetched through SyncCheckOrCreateSplitFile.
 * LoadTableParam bundles the file name, record class, target map and put action, so a single
 * parser serves both tables.
 */
package com.telvetro.hotgo;

import com.telvetro.jean.Do;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.exception.ParseMalformationException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

abstract class HotGoConfigAbstract {
    private static final String TAG = "HotGoConfigAbstract";
    /**
     * These maps are public and filled in place by SyncSetUp; a lookup made before SyncSetUp runs
     * finds nothing.
     */
    public HashMap<String, CheckVarItem> CheckVarTable;
    public HashMap<String, CheckHashItem> CheckDataHashTable;

    private HotGoResolverAbstract resolver;
    protected HotGoResolverAbstract getResolver() { return resolver;}
    protected HotGoConfigAbstract(HotGoResolverAbstract _resolver) {
        CheckVarTable = new HashMap<>();
        CheckDataHashTable = new HashMap<>();
        this.resolver = _resolver;
    }

    public void SyncSetUp() {
        // The list order is the load order: the variable table first, then the hash table.
        List<LoadTableParam> lstReady = Arrays.asList(
                new LoadTableParam<>("check_variable.json", CheckVarItem.class,//int/类类型/map。HashMap，自定义类类型
                        CheckVarTable, new Do.V2<HashMap<String, CheckVarItem>, CheckVarItem>() {
                    @Override
                    public void Do(HashMap<String, CheckVarItem> _map, CheckVarItem _rec) {
                        _map.put(_rec.id, _rec);
                    }
                }),
                new LoadTableParam<>("check_data_hash.json", CheckHashItem.class,
                        CheckDataHashTable, new Do.V2<HashMap<String, CheckHashItem>, CheckHashItem>() {
                    @Override
                    public void Do(HashMap<String, CheckHashItem> _map, CheckHashItem _rec) {
                        // Duplicate pathnames keep the last record read, because HashMap.put
                        // replaces the earlier entry.
                        _map.put(_rec.pathname, _rec);
                    }
                })
        );
        for (LoadTableParam param : lstReady) {
            LoadTable(param);
        }
    }
    private void LoadTable(final LoadTableParam _param){
        // The callback runs on whatever text the subclass supplies, so the parsing and error
        // handling below are the same for network and asset sources.
        SyncLoadConfigFile(_param.strMapKey, new Do.V1<String>() {
            @Override
            public void Do(final String strJsonArraySrc){
                try {
                    // Null or empty text, and text that is not a JSON array (getAsJsonArray throws
                    // IllegalStateException), both end up rethrown as ParseMalformationException
                    // carrying the source text.
                    if (StringHelper.IsNullOrEmpty(strJsonArraySrc))
                        throw new JsonParseException("strJsonArraySrc empty");

                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();//Json的解析类对象
                    JsonArray jsonArray = parser.parse(strJsonArraySrc).getAsJsonArray();//将Json字符串解析成Json数组(如果是数组的话)
                    for (JsonElement jsonElement : jsonArray) {
                        // Each element is turned by Gson into an instance of the record class. For
                        // example, a three-element array adds three entries, or fewer if keys
                        // repeat.
                        Object rec = gson.fromJson(jsonElement, _param.recCls);
                        _param.fillTableAction.Do(_param.table, rec);//将rec格式化写入Map
                    }
                }catch(IllegalStateException|JsonParseException e ){//Rethrow
                    String strJsonSrc = strJsonArraySrc;
                    if(strJsonSrc == null)
                        strJsonSrc = "null";
                    throw new ParseMalformationException("RepoConfigAbstract.AsyncLoadMap @ strJsonSrc: " + strJsonSrc, e);//检查异常
                }
            }
        });
    }

    abstract void SyncLoadConfigFile(String _strRepoMapName, Do.V1<String> _asyncWwwAction);
    abstract void SyncCheckOrCreateSplitFile(String _strIndexedPath, Do.V1<CheckHashItem> _beforeLoadAction, Do.V1<CheckHashItem> _afterLoadAction, Do.V1<Integer> _reportAction);

    protected abstract boolean IsMustHasSplitFile();
    protected abstract boolean HasPatchFile();

    /**
     * The shared type T keeps the record class, map value type and put action in agreement for one
     * table.
     */
    private static class LoadTableParam<T> {
        String strMapKey;
        Class<T> recCls;
        HashMap<String, T> table;
        Do.V2<HashMap<java.lang.String, T>,T> fillTableAction;
        public LoadTableParam(String _strMapKey, Class<T> _recCls, HashMap<String, T> _Table, Do.V2<HashMap<java.lang.String, T>,T> _fillTableAction ) {
            strMapKey = _strMapKey;
            recCls = _recCls;
            table = _Table;
            fillTableAction = _fillTableAction;
        }
    }
}
