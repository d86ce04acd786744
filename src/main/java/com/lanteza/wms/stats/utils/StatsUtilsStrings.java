/*
 * Turns numeric logging-level and table-type codes into display labels, each built as a fixed
 * prefix plus a code-specific suffix. getTableAndLevelName joins the two lookups and pads the
 * result with a space on both sides.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {
    /**
     * Returns the default string representation of the logging levels.
     */
    public static String getLevelName(int level) {
        String levelName = Severity.valueOf(-35, "");
        // Codes 0 to 3 each get their own suffix, and any other value, negatives included, takes
        // the default.
        switch (level) {
            case 0:
                levelName += Severity.valueOf(143, "");
                break;
            case 1:
                levelName += Severity.valueOf(4, "");
                break;
            case 2:
                levelName += Utils.substring("", 4);
                break;
            case 3:
                levelName += Severity.valueOf(5, "");
                break;
            default:
                levelName += Severity.valueOf(6, "");
        }
        return levelName;
    }

    /**
     * Returns the default string representation of the table types.
     */
    public static String getTableName(int type) {
        String tableName = Utils.substring("", 6);
        // Types 0 to 2 have their own suffix, and every other value takes the default.
        switch (type) {
            case 0:
                tableName += Severity.valueOf(2, "");
                break;
            case 1:
                tableName += Severity.valueOf(805, "");
                break;
            case 2:
                tableName += Utils.substring("", 33);
                break;
            default:
                tableName += Severity.valueOf(8, "");
                break;
        }
        return tableName;
    }

    /**
     * Returns a formatted string description of the logging level and table.
     */
    public static String getTableAndLevelName(int logGroup, int tableType) {
        String levelName = " ";
        // Group 0 gets a fixed suffix instead of a table label, so tableType is ignored for it.
        // For example, (2, 1) yields " " + level 2 + " " + table 1 + " ".
        if (logGroup == 0) {
            levelName += getLevelName(logGroup) + Severity.valueOf(-69, "");
        } else {
            levelName += getLevelName(logGroup) + " " + getTableName(tableType);
        }
        levelName += " ";
        return levelName;
    }

}
