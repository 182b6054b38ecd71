/*
 * Records the order of pages and how long each was shown. Each entry is
 * "page,startMillis,durationMillis", and the duration is appended only when the next page is
 * recorded. buildPageLog joins entries with '|', so the latest entry always ends with an empty
 * duration.
 */
package mdi.sdk

internal class PageTracker {

    var currentPage: String = ""
    val pageLog = ArrayList<String>()
    var lastPageTimeMillis = 0L

    @Synchronized
    fun recordPage(page: String?) {
        if (page == null || page.isEmpty()) {
            SardineLogger.debug("pageName should not be null or empty")
        } else {
            currentPage = page
            val elapsed = System.currentTimeMillis() - lastPageTimeMillis
            val last = pageLog.size - 1
            if (last >= 0) {
                // Completes the previous entry with its duration. For example, "home,1000,"
                // followed by a page at 4000 becomes "home,1000,3000".
                pageLog.set(last, pageLog[pageLog.size - 1] + elapsed)
            }
            lastPageTimeMillis = System.currentTimeMillis()
            pageLog.add("$currentPage,$lastPageTimeMillis,")
        }
    }

    @Synchronized
    fun buildPageLog(): String {
        val builder = StringBuilder()
        for (entry in pageLog) {
            builder.append(entry).append("|")
        }
        // Drops the trailing separator. An empty log returns "".
        if (builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
        return builder.toString()
    }

    companion object {
        /**
         * Not set here; any caller must create and assign it.
         */
        var instance: PageTracker? = null
    }
}
