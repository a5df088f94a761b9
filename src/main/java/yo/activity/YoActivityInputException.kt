package yo.activity

/** The activity's intent carries input the app cannot open. */
class YoActivityInputException(message: String) : Exception(message)
