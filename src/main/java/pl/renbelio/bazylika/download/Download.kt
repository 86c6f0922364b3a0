/*
 * Downloads a zip archive named by the "link" extra, streams it into the app's external files
 * directory, unpacks it next to itself, stores the "version" extra in preferences under the link
 * key, then opens MainActivity with the same link. The Retrofit call runs asynchronously. A
 * successful response is written to disk by an AsyncTask. A failed call, a non-success response or
 * a false result from writeResponseBodyToDisk all go through downloadFailed, which shows a toast
 * and finishes on the UI thread. unzip refuses entries whose canonical path leaves the target
 * folder, and Back is ignored while this screen is open.
 */
package pl.renbelio.bazylika.download

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast
import okhttp3.ResponseBody
import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseActivity
import pl.renbelio.bazylika.utils.DownloadApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class Download : BaseActivity() {
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Both extras are supplied by Update when it starts this screen.
        val link = intent.getStringExtra("link")
        val version = intent.getStringExtra("version")
        downloadFile(link, version)
    }

    private fun downloadFile(link: String, version: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://media-host.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val downloadApi: DownloadApi = retrofit.create(DownloadApi::class.java)
        // The full address is built from link plus ".zip", so link must be the archive's bare
        // name.
        val call: Call<ResponseBody> =
            downloadApi.downloadFileWithDynamicUrlSync("https://media-host.example/soft/app/bazylika/$link.zip")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>?
            ) {
                try {
                  if(response != null && response.isSuccessful) {
                      // Write the archive to disk off the main thread
                      object : AsyncTask<Void?, Void?, Void?>() {
                          protected override fun doInBackground(vararg number: Void?): Void? {
                              // Success needs no extra step here because writeResponseBodyToDisk
                              // itself starts MainActivity; only a false result needs handling.
                              if (!writeResponseBodyToDisk(response.body(),link,version)) downloadFailed()
                              return null
                          }
                      }.execute()
                  } else downloadFailed()
                    // This is logged for both successful and unsuccessful responses, after the
                    // background task has been queued.
                    Log.d("onResponse", "Response came from server");

                } catch (e: IOException) {
                    Log.d("onResponse", "There is an error");
                    e.printStackTrace();
                }
            }

            // Reached when no response arrived at all, for example on a network error.
            override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                Log.d("onFailure", t.toString());
                downloadFailed()
            }
        })
    }

    /**
     * Returns true only after the whole body is written, unpacked, the version is stored and
     * MainActivity is started; any IOException along the way gives false.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody?, link: String, version: String): Boolean {
        try {
            // For link "abc" the archive goes to <externalFilesDir>/abc.zip and is later unpacked
            // into <externalFilesDir>/abc.
            val zipFile =
                File(getExternalFilesDir(null).toString() + File.separator + link + ".zip")

            Log.e("zipFile", zipFile.getPath())

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)

                val fileSize = body?.contentLength()   // size of zip file
                var fileSizeDownloaded: Long = 0

                inputStream = body?.byteStream()

                outputStream =  FileOutputStream(zipFile)

                while (true) {
                    // read returns -1 at end of stream, which ends the loop; otherwise it returns
                    // the number of bytes placed in buffer.
                    val read = inputStream!!.read(buffer)
                    if (read == -1) {
                        break
                    }

                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read;

                    Log.d(
                        "writeResponseBodyToDisk",
                        "file download: " + fileSizeDownloaded + " of " + fileSize
                    )
                    // Percentage of bytes received: 2048 of 8192 gives 2048 * 100 / 8192 = 25.
                    val currentProgress: Int = ((fileSizeDownloaded.toInt() * 100f) / fileSize!!.toInt()).toInt()
                    progressBar.progress = currentProgress;
                    Log.e("test","$currentProgress%")

                }

                zipFile.unzip()
                // The version is recorded only after unzip returns, so an archive that fails to
                // extract leaves the stored value unchanged.
                preferences.putInt(link, version.toInt())

                outputStream.flush()
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("link", link)
                startActivity(intent)
                return true
            } catch (e: IOException) {
                return false
            } finally {
                // The finally block closes both streams on success and on failure alike.
                if (inputStream != null) {
                    inputStream.close()
                }

                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: IOException) {
            return false
        }
    }

    // Back is disabled here, so a failed download says so and returns to the screen that started it
    private fun downloadFailed() = runOnUiThread {
        Toast.makeText(this, R.string.isConected, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Pairs a zip entry with the file it will be extracted to.
     */
    internal data class ZipIO(val entry: ZipEntry, val output: File)

    @Throws(IOException::class)
    fun File.unzip(unzipLocationRoot: File? = null) {

        /**
         * With no explicit root, files go into a folder beside the archive named after it without
         * its extension.
         */
        val rootFolder = unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
        if(!rootFolder.exists()){
            rootFolder.mkdirs()
        }

        ZipFile(this).use { zip ->
            zip
                .entries()
                .asSequence()
                .map {
                    val output = File(rootFolder.absolutePath + File.separator + it.name)
                    val rootPath = rootFolder.canonicalPath
                    val outputPath = output.canonicalPath
                    // An entry such as "../x" resolves outside rootFolder and aborts the whole
                    // extraction; writeResponseBodyToDisk then returns false.
                    if (outputPath != rootPath && !outputPath.startsWith(rootPath + File.separator)) {
                        throw IOException("Zip entry is outside of the target folder: ${it.name}")
                    }
                    ZipIO(it, output)
                }
                .onEach {
                    // Parent folders are created for every entry, so a file can be written even
                    // when its folder has no entry of its own.
                    it.output.parentFile?.run {
                        if (!exists()) mkdirs()
                    }
                }
                .filter { it.entry.isDirectory.not() }
                .forEach { (entry, output) ->
                    zip.getInputStream(entry).use { input ->
                        output.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
        }
    }

    /**
     * The empty body swallows Back so the download cannot be left midway.
     */
    override fun onBackPressed() {

    }
}
