package app.store

/** The store the app was published to; StoreKeys names each. */
enum class StoreType {
    PLAY_STORE, APPSTORE, BETA, FIREBASE, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI, XIAOMI, NASHSTORE,
    RUSTORE, RUSTORE_BETA, RUSTORE_TV, RUMARKET, APPBAZAR, SBER, SBER_PORTAL
}
