/*
 * Maps each StoreType to a short string key, mostly the store name, with HUAWEI as hms; the when
 * has no else branch, so it must name every StoreType constant to compile.
 */
package app.store

object StoreKeys {
    fun storeKey(type: StoreType): String = when (type) {
        StoreType.PLAY_STORE -> "play"
        StoreType.APPSTORE -> "appstore"
        StoreType.BETA -> "beta"
        StoreType.FIREBASE -> "firebase"
        StoreType.SAMSUNG_APPS -> "samsung"
        StoreType.AMAZON -> "amazon"
        StoreType.APPLAND -> "appland"
        StoreType.HUAWEI -> "hms"
        StoreType.XIAOMI -> "xiaomi"
        StoreType.NASHSTORE -> "nashstore"
        StoreType.RUSTORE -> "rustore"
        StoreType.RUSTORE_BETA -> "rustoreBeta"
        StoreType.RUSTORE_TV -> "rustoreTv"
        StoreType.RUMARKET -> "rumarket"
        StoreType.APPBAZAR -> "appbazar"
        StoreType.SBER -> "sber"
        StoreType.SBER_PORTAL -> "sberPortal"
    }
}
