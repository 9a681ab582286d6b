/*
 * Retrofit description of the camera's HTTP interface, plus the shared client and URL helpers
 * built from one host address. Most calls return Deferred through the coroutine call adapter and
 * are awaited by callers. deleteFile returns a plain Call that must be executed or enqueued. Many
 * paths carry a fixed query such as "Setup?GetBatteryStatus", and annotated parameters add further
 * query parts to it.
 */
package com.renvofen.jlcam.camera

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.media.MediaListParser
import com.renvofen.jlcam.camera.settings.parser.MenuList

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.QueryName
import retrofit2.http.Url

interface CameraApi {

    @GET("Setup?GetBatteryStatus")
    fun getBatteryStatus(): Deferred<BatteryStatus>

    /**
     * This calls the same endpoint as getMediaFileSize, but the response is parsed into a
     * different type.
     */
    @GET("Storage?GetDirFileInfo")
    fun getNumberOfFiles(): Deferred<NumberOfFiles>

    @GET("Storage")
    fun getMediaList(@Query("GetFilePage") page: Int): Deferred<ResponseBody>

    @GET("Storage")
    fun getMediaFiles(@Query("GetFilePage") page: Int, @Query("type") type: String): Deferred<MediaFiles>

    @GET("Storage?GetDirFileInfo")
    fun getMediaFileSize(): Deferred<MediaFileSize>

    /**
     * This overload starts a print of an uploaded image, while the one taking a fid prints a file
     * already on the camera.
     */
    @GET("Storage")
    fun imagePrint(@Query("PrintUploadImage") chksum: Int, @Query("Width") w: Int, @Query("Height") h: Int, @Query("Type") type: Int): Deferred<CamResponse>

    @GET("Storage?GetFileList")
    fun getFileList(): Deferred<MediaListParser>

    @GET("Storage")
    fun imagePrint(@Query("PrintCameraImage") fid: String): Deferred<CamResponse>

    @Multipart
    @POST("upload.html")
    fun upload(@Part data: MultipartBody.Part): Deferred<ResponseBody>

    @POST("upload.html")
    fun upload2(@Body data: RequestBody): Deferred<ResponseBody>

    @GET("Misc?PowerOff")
    fun powerOff(): Deferred<CamResponse>

    @GET("SetMode")
    fun setMode(@QueryName mode: String): Deferred<CamResponse>

    /**
     * Each map entry becomes key=value on the Setup path.
     */
    @GET("Setup")
    fun setting(@QueryMap map: Map<String, String>): Deferred<CamResponse>

    @GET("Setup")
    fun getSetupJson(@QueryName param: String): Deferred<ResponseBody>

    @GET("Setup")
    fun action(@Query("Shutter") start: Int): Deferred<CamResponse>

    @GET("Misc?GetSD_Info")
    fun getSDCardInfo(): Deferred<SDCardInfo>

    @GET("Setup?GetMenuJson")
    fun getMenuList(): Deferred<MenuList>

    /**
     * An absolute URL here replaces the base HOST for this request.
     */
    @GET
    fun execute(@Url url: String): Deferred<CamResponse>

    @GET("Storage")
    fun deleteFile(@Query("Delete") fid: String): Call<CamResponse>

    companion object {

        // The address is read from the jlcam.camera.ip system property when the companion
        // initialises. A later change to the property has no effect on these URLs or on instance.
        val IP: String = System.getProperty("jlcam.camera.ip", "192.168.1.8")
        val VIDEO_STREAM_URL = "http://$IP:8221"
        val HOST = "http://$IP/"
        val THUMB = "${HOST}Storage?GetFileThumb="
        val DOWNLOAD = "${HOST}Storage?Download="



        /**
         * 预览帧
         */
        val PREVIEW_FRAME = "${HOST}Setup?GetPreviewFrame"
        /**
         * video view prepare setp 1
         */
        val PREPAREVIDEOSTREAM_STEP = "${HOST}SetMode?Camera"
        /**
         * video view prepare setp 2
         */
        val PREPAREVIDEOSTREAM_STEP2 = "${HOST}Camera?Stream=1"

        const val MEDIA_TYPE_PHOTO = 1
        const val MEDIA_TYPE_VIDEO = 2

        // One client is created at class load and shared. It has 30-second read and write
        // timeouts. The BODY logging level writes full request and response bodies to the log.
        val instance: CameraApi =
            Retrofit.Builder()
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(LenientGsonConverterFactory.create())
                .baseUrl(HOST)
                .client(OkHttpClient().newBuilder()
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(HttpLoggingInterceptor(CameraApiLogger).setLevel(HttpLoggingInterceptor.Level.BODY))
                    .build())
                .build()
                .create(CameraApi::class.java)


        // This returns HOST followed by "Storage?GetFileThumb=" and the fid, so fid "abc" ends
        // with GetFileThumb=abc.
        fun getThumbUrl(fid: String): String {
            return "${THUMB}$fid"
        }

        fun getDownloadUrl(fid: String): String {
            return "${DOWNLOAD}$fid"
        }

        fun isVideo(type: Int): Boolean {
            return type == MEDIA_TYPE_VIDEO
        }
    }
}
