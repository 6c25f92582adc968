/*
 * Imports a picked or shared PDF into app storage. processNewFile takes a title from the source
 * URI, copies the bytes into the app's files directory under that title, and records the copy's
 * file URI and the title as a new row. extractFileInformations must run before saveFile, because
 * the copy is named after its result. The database insert runs on the IO dispatcher, so a caller
 * cannot count on the row existing when processNewFile returns.
 */
package com.telvetro.pdfticket.FileManager

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import com.telvetro.pdfticket.Database.Files
import com.telvetro.pdfticket.Database.FilesRepository
import com.telvetro.pdfticket.Util.InjectorUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds only the context. Content, files and the repository are all reached through it, so one
 * instance can serve any number of imports.
 */
class FileManager(contextFM: Context) {

    /**
     * Kept as given. saveFile switches to its application context for the resolver and the files
     * directory, while extractFileInformations and saveToDatabase use it directly.
     */
    val context: Context = contextFM

    /**
     * FileNotFoundException comes from opening the source URI. When it is thrown, nothing is
     * copied and no database row is added.
     */
    @Throws(FileNotFoundException::class)
    fun processNewFile(uri: Uri) {
        // The title is extracted first because it also names the copied file.
        val title: String = extractFileInformations(uri)
        val finalPath: String = saveFile(uri, title)
        if (finalPath != "") {
            // The stored path is the "file:" URI string of the copy, and the title is the name
            // without ".pdf", e.g. "Ferry" for a shared Ferry.pdf.
            saveToDatabase(finalPath, title)
        }
    }



    /**
     * Extracts the file name without the .pdf suffix
     */
    fun extractFileInformations(uri: Uri): String {

        var result: String? = uri.lastPathSegment
        // A URI with no scheme, or with a non-content scheme, keeps its last path segment as the
        // name. Content URIs are queried for their display name instead.
        if (uri.scheme != null) {
            if (uri.scheme == "content") {
                // All columns are requested, but only DISPLAY_NAME of the first row is read.
                val cursor: Cursor?= context.contentResolver.query(uri, null, null, null, null)
                cursor!!.use {
                    val nameIndex: Int = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    it.moveToFirst()
                    result = it.getString(nameIndex)
                }

            }
        }

        // The suffix match is case-sensitive. "Ticket.PDF" stays as it is and is later saved as
        // "Ticket.PDF.pdf".
        result = result!!.removeSuffix(".pdf")

        return result!!
    }

    /**
     * Inserts the new file into the database
     */
    fun saveToDatabase(uri: String, title: String) {
        val filesRepository: FilesRepository = InjectorUtil.getFilesRepository(context)

        // The two zeros are the favorite and archived flags, which ImportTest reads back as
        // row.favorite and row.archived.
        val files: Files = Files(uri, title, 0,0)

        // The insert runs on the IO dispatcher, so this method returns before the row exists.
        // Observers of the database see it later.
        GlobalScope.launch(Dispatchers.IO) {
            filesRepository.insert(files)
        }
    }

    /**
     * Saves file to internal storage and returns its file URI
     */
    @Throws(FileNotFoundException::class)
    fun saveFile(sourceUri: Uri?, filename: String): String {
        val contentResolver: ContentResolver = context.applicationContext.contentResolver
        // openInputStream throws FileNotFoundException when the source cannot be opened. That
        // happens before the destination file is created, so a failed import leaves no copy
        // behind.
        val inputStream = contentResolver.openInputStream(sourceUri!!)
        // Only the last path component of "$filename.pdf" is kept, so the copy always lands
        // directly in filesDir. Two files with the same title map to the same path, and the later
        // copy overwrites the earlier one.
        val file = File(context.applicationContext.filesDir, File("$filename.pdf").name)
        // Opening the stream truncates any existing file of the same name before a single byte is
        // copied.
        val fileOutputStream = FileOutputStream(file)
        // This is a "file:" URI string of the copy, and it is the path that gets stored in the
        // database.
        val outputUri = file.toURI().toString()

        // use closes both streams even when copyTo throws partway, and copyTo moves the bytes in
        // buffered chunks.
        inputStream.use { input ->
            fileOutputStream.use { output ->
                input?.copyTo(output)
            }
        }
        inputStream?.close()
        fileOutputStream.close()

        return outputUri

    }
}
