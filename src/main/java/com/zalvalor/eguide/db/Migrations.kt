/*
 * Upgrades the database from version 1 to 2 by creating the downloaded-content table and an index
 * on its eGuide slug column.
 */
package com.zalvalor.eguide.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1 /* from version */, 2 /* to version */) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The composite key allows one row per path within each eGuide. IF NOT EXISTS keeps an
        // already present table.
        database.execSQL("CREATE TABLE IF NOT EXISTS `DownloadedContent` (`eGuideSlug` TEXT NOT NULL, `path` TEXT NOT NULL, `url` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`eGuideSlug`, `path`))")
        database.execSQL("CREATE  INDEX `index_DownloadedContent_eGuideSlug` ON `DownloadedContent` (`eGuideSlug`)")
    }
}
