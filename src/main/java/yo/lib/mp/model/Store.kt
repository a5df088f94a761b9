package yo.lib.mp.model

/** The store the app was installed from. */
enum class Store {
    /**
     * YoModel.store starts as GOOGLE.
     */
    GOOGLE,
    AMAZON,
    HUAWEI
}
