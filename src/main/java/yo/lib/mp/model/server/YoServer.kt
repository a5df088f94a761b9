package yo.lib.mp.model.server

import java.util.UUID
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

object YoServer {
    /** "<scheme>://" of the inference server; the scheme is the setting YoModel.inferenceScheme. */
    val ML_URL_SCHEME: String
        get() = YoModel.inferenceScheme + "://"

    /** This install's id, made once and kept in the options. */
    val clientId: String
        get() {
            // The first read makes a random id and stores it; every later read returns the stored
            // one.
            val stored = Options.getString("server.client_id")
            if (stored != null) return stored
            val id = UUID.randomUUID().toString()
            Options.setString("server.client_id", id)
            return id
        }
}
