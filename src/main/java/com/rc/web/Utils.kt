/*
 * Reads a whole file into memory in 1 KB chunks and returns its bytes as a single-line Base64
 * string, without line breaks.
 */
package com.rc.web

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object Utils {

    /**
     * 将文件转成base64 字符串
     *
     * @param filePath
     */
    fun file2Base64(filePath: String): String {
        var input: FileInputStream? = null

        try {
            input = FileInputStream(filePath)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val os = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val len = input!!.read(buffer)
                // read returns -1 at end of file. A chunk may be shorter than 1024 bytes, so only
                // len bytes are copied.
                if (len == -1) {
                    break
                }
                os.write(buffer, 0, len)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        input?.close()

        //需要加上No_Wrap，否则有空格和换行符
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }
}
