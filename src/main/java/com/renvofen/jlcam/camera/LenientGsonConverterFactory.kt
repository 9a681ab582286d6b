package com.renvofen.jlcam.camera

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson converter that ignores whatever the camera sends after the last '}'.
 */
class LenientGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type, annotations: Array<Annotation>, retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return Converter<ResponseBody, Any> { body -> body.use { adapter.fromJson(lenientJson(it.string())) } }
    }

    companion object {
        @JvmStatic
        fun create() = LenientGsonConverterFactory(Gson())
    }
}

/**
 * Cuts the text after the last '}', dropping the bytes the camera may send after its JSON. The
 * settings parsers' formatJson use it too.
 */
internal fun lenientJson(text: String): String {
    val end = text.lastIndexOf('}')
    return if (end == -1) text else text.substring(0, end + 1)
}
