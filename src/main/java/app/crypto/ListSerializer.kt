package app.crypto

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream

// Serializes a list with Java serialization and encodes it as Base64.
class ListSerializer {

    @Throws(IOException::class)
    fun serialize(list: List<*>): String {
        val buffer = ByteArrayOutputStream()
        // Every element must be Serializable, or writeObject throws NotSerializableException.
        val oos = ObjectOutputStream(buffer)
        oos.writeObject(list)
        oos.flush()
        // DEFAULT breaks lines every 76 characters.
        return android.util.Base64.encodeToString(
            buffer.toByteArray(),
            android.util.Base64.DEFAULT
        )
    }
}
