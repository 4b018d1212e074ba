/*
 * Answers static lookups about book codes from one in-memory table of string rows, each holding
 * code, abbreviation, title, sequence, testament, section and chapter count in fixed column
 * positions. Every lookup scans the rows in table order and stops at the first row whose key
 * column matches the input case-insensitively. An unknown code gives an empty string, zero or
 * null, depending on the method. The testament tests all build on getTestament, and Bible calls
 * getTestament and getSection for each new book and isCanonical and isNewTestament to find
 * scripture books.
 */
package app.bible;

import app.util.StringUtils;

/**
 * Holds no instance state; every method is static and reads only the fixed table, so no setup or
 * call order is needed.
 */
public class BookCatalog {

    /** Book metadata: code, abbrev, title, sequence, testament, section, chapters */
    private static final String[][] books = {
            {"FRT", "", "", "1", "", "", ""},
            {"INT", "", "", "2", "", "", ""},
            {"GEN", "Gen", "Genesis", "11", "OT", "Pentateuch", "50"},
            {"EXO", "Exod", "Exodus", "12", "OT", "Pentateuch", "40"},
            {"LEV", "Lev", "Leviticus", "13", "OT", "Pentateuch", "27"},
            {"NUM", "Num", "Numbers", "14", "OT", "Pentateuch", "36"},
            {"DEU", "Deut", "Deuteronomy", "15", "OT", "Pentateuch", "34"},
            {"JOS", "Josh", "Joshua", "16", "OT", "Historical", "24"},
            {"JDG", "Judg", "Judges", "17", "OT", "Historical", "21"},
            {"RUT", "Ruth", "Ruth", "18", "OT", "Historical", "4"},
            {"1SA", "1Sam", "1 Samuel", "19", "OT", "Historical", "31"},
            {"2SA", "2Sam", "2 Samuel", "20", "OT", "Historical", "25"},
            {"1KI", "1Kgs", "1 Kings", "21", "OT", "Historical", "22"},
            {"2KI", "2Kgs", "2 Kings", "22", "OT", "Historical", "25"},
            {"1CH", "1Chr", "1 Chronicles", "23", "OT", "Historical", "29"},
            {"2CH", "2Chr", "2 Chronicles", "24", "OT", "Historical", "36"},
            {"EZR", "Ezra", "Ezra", "25", "OT", "Historical", "10"},
            {"NEH", "Neh", "Nehemiah", "26", "OT", "Historical", "13"},
            {"EST", "Esth", "Esther", "27", "OT", "Historical", "16"},
            {"JOB", "Job", "Job", "28", "OT", "PoetryWisdom", "42"},
            {"PSA", "Ps", "Psalms", "29", "OT", "PoetryWisdom", "150"},
            {"PRO", "Prov", "Proverbs", "30", "OT", "PoetryWisdom", "31"},
            {"ECC", "Eccl", "Ecclesiastes", "31", "OT", "PoetryWisdom", "14"},
            {"SNG", "Song", "Song of Songs", "32", "OT", "PoetryWisdom", "8"},
            {"ISA", "Isa", "Isaiah", "33", "OT", "MajorProphet", "66"},
            {"JER", "Jer", "Jeremiah", "34", "OT", "MajorProphet", "52"},
            {"LAM", "Lam", "Lamentations", "35", "OT", "MajorProphet", "5"},
            {"EZK", "Ezek", "Ezekiel", "36", "OT", "MajorProphet", "48"},
            {"DAN", "Dan", "Daniel", "37", "OT", "MajorProphet", "14"},
            {"HOS", "Hos", "Hosea", "38", "OT", "MinorProphet", "14"},
            {"JOL", "Joel", "Joel", "39", "OT", "MinorProphet", "4"},
            {"AMO", "Amos", "Amos", "40", "OT", "MinorProphet", "9"},
            {"OBA", "Obad", "Obadiah", "41", "OT", "MinorProphet", "1"},
            {"JON", "Jonah", "Jonah", "42", "OT", "MinorProphet", "4"},
            {"MIC", "Mic", "Micah", "43", "OT", "MinorProphet", "7"},
            {"NAM", "Nah", "Nahum", "44", "OT", "MinorProphet", "3"},
            {"HAB", "Hab", "Habbakuk", "45", "OT", "MinorProphet", "3"},
            {"ZEP", "Zeph", "Zephaniah", "46", "OT", "MinorProphet", "3"},
            {"HAG", "Hag", "Haggai", "47", "OT", "MinorProphet", "2"},
            {"ZEC", "Zech", "Zechariah", "48", "OT", "MinorProphet", "14"},
            {"MAL", "Mal", "Malachi", "49", "OT", "MinorProphet", "4"},
            {"TOB", "Tob", "Tobit", "80", "DC", "Deuterocanonical", "14"},
            {"JDT", "Jdt", "Judith", "81", "DC", "Deuterocanonical", "16"},
            {"ESG", "EsthGr", "Greek Esther", "82", "DC", "Deuterocanonical", "10"},
            {"WIS", "Wis", "Wisdom", "83", "DC", "Deuterocanonical", "19"},
            {"SIR", "Sir", "Sirach", "84", "DC", "Deuterocanonical", "51"},
            {"BAR", "Bar", "Baruch", "85", "DC", "Deuterocanonical", "6"},
            {"LJE", "EpJer", "Letter of Jeremiah", "86", "DC", "Deuterocanonical", "1"},
            {"S3Y", "PsAzar", "Prayer of Azariah", "87", "DC", "Deuterocanonical", "1"},
            {"SUS", "Sus", "Susanna", "88", "DC", "Deuterocanonical", "1"},
            {"BEL", "Bel", "Bel and the Dragon", "89", "DC", "Deuterocanonical", "1"},
            {"1MA", "1Macc", "1 Maccabees", "90", "DC", "Deuterocanonical", "16"},
            {"2MA", "2Macc", "2 Maccabees", "91", "DC", "Deuterocanonical", "15"},
            {"1ES", "1Esd", "1 Esdras", "92", "DC", "Deuterocanonical", "9"},
            {"MAN", "PrMan", "Prayer of Manasseh", "93", "DC", "Deuterocanonical", "1"},
            {"PS2", "AddPs", "Psalm 151", "94", "DC", "Deuterocanonical", "1"},
            {"3MA", "3Macc", "3 Maccabees", "95", "DC", "Deuterocanonical", "7"},
            {"2ES", "2Esd", "2 Esdras", "96", "DC", "Deuterocanonical", "16"},
            {"4MA", "4Macc", "4 Maccabees", "97", "DC", "Deuterocanonical", "18"},
            {"MAT", "Matt", "Matthew", "140", "NT", "Gospel", "28"},
            {"MRK", "Mark", "Mark", "141", "NT", "Gospel", "16"},
            {"LUK", "Luke", "Luke", "142", "NT", "Gospel", "24"},
            {"JHN", "John", "John", "143", "NT", "Gospel", "21"},
            {"ACT", "Acts", "Acts", "144", "NT", "Acts", "28"},
            {"ROM", "Rom", "Romans", "145", "NT", "PaulineEpistle", "16"},
            {"1CO", "1Cor", "1 Corinthians", "146", "NT", "PaulineEpistle", "16"},
            {"2CO", "2Cor", "2 Corinthians", "147", "NT", "PaulineEpistle", "13"},
            {"GAL", "Gal", "Galatians", "148", "NT", "PaulineEpistle", "6"},
            {"EPH", "Eph", "Ephesians", "149", "NT", "PaulineEpistle", "6"},
            {"PHP", "Phil", "Philippians", "150", "NT", "PaulineEpistle", "4"},
            {"COL", "Col", "Colossians", "151", "NT", "PaulineEpistle", "4"},
            {"1TH", "1Thess", "1 Thessalonians", "152", "NT", "PaulineEpistle", "5"},
            {"2TH", "2Thess", "2 Thessalonians", "153", "NT", "PaulineEpistle", "3"},
            {"1TI", "1Tim", "1 Timothy", "154", "NT", "PaulineEpistle", "6"},
            {"2TI", "2Tim", "2 Timothy", "155", "NT", "PaulineEpistle", "4"},
            {"TIT", "Titus", "Titus", "156", "NT", "PaulineEpistle", "3"},
            {"PHM", "Phlm", "Philemon", "157", "NT", "PaulineEpistle", "1"},
            {"HEB", "Heb", "Hebrews", "158", "NT", "GeneralEpistle", "13"},
            {"JAS", "Jas", "James", "159", "NT", "GeneralEpistle", "5"},
            {"1PE", "1Pet", "1 Peter", "160", "NT", "GeneralEpistle", "5"},
            {"2PE", "2Pet", "2 Peter", "161", "NT", "GeneralEpistle", "3"},
            {"1JN", "1John", "1 John", "162", "NT", "GeneralEpistle", "5"},
            {"2JN", "2John", "2 John", "163", "NT", "GeneralEpistle", "1"},
            {"3JN", "3John", "3 John", "164", "NT", "GeneralEpistle", "1"},
            {"JUD", "Jude", "Jude", "165", "NT", "GeneralEpistle", "1"},
            {"REV", "Rev", "Revelation", "166", "NT", "Revelation", "22"},
            {"BAK", "", "Back Matter", "500", "", "", ""},
            {"CNC", "", "Concordance", "501", "", "", ""},
            {"GLO", "", "Glossary", "502", "", "", ""},
            {"TDX", "", "Topical Index", "503", "", "", ""},
            {"NDX", "", "Names Index", "504", "", "", ""}
    };

    /**
     * Returns column 4: OT, DC or NT for scripture rows and empty for front, back and other
     * non-canonical rows. For example "mat" matches MAT and gives NT.
     */
    public static String getTestament(String bookCode) {
        for (String[] book : books) {
            // A null code matches no row because equalsIgnoreCase(null) is false, so it falls
            // through like an unknown code.
            if (book[0].equalsIgnoreCase(bookCode)) {
                return book[4];
            }
        }
        // Empty rather than null, so isNewTestament and the other tests can call equals on the
        // result without a null check.
        return "";
    }

    /**
     * Parses column 6 as an int; for example "PSA" gives 150 and "oba" gives 1.
     */
    public static int getChapterCount(String bookCode) {
        for (String[] book : books) {
            if (book[0].equalsIgnoreCase(bookCode)) {
                String chapters = book[6];
                // Rows with an empty chapter column, such as FRT or GLO, give 0 instead of letting
                // Integer.parseInt throw on an empty string.
                return StringUtils.hasText(chapters) ? Integer.parseInt(chapters) : 0;
            }
        }
        // An unknown code also gives 0, so callers cannot tell it apart from a known non-scripture
        // row.
        return 0;
    }

    /**
     * Reverse lookup from column 1 to column 0, case-insensitive, so "gen" and "Gen" both return
     * GEN.
     */
    public static String getCodeByAbbrev(String abbrev) {
        for (String[] book : books) {
            // Non-canonical rows have an empty abbreviation, so an empty input stops at the first
            // of them and returns FRT rather than null.
            if (book[1].equalsIgnoreCase(abbrev)) {
                return book[0];
            }
        }
        // Null for an unknown abbreviation, unlike the code lookups, which return empty strings.
        return null;
    }

    /**
     * Returns column 5, the section Bible stores on each new book and later gathers in
     * collectCatalogSections. For example "ROM" gives PaulineEpistle, while "BAK" or an unknown
     * code gives the empty string, which that method skips.
     */
    public static String getSection(String bookCode) {
        for (String[] book : books) {
            if (book[0].equalsIgnoreCase(bookCode)) {
                return book[5];
            }
        }
        return "";
    }

    /**
     * True only for rows whose testament is NT, OT or DC; front matter, back matter and unknown
     * codes give false.
     */
    public static boolean isCanonical(String bookCode) {
        // Each test calls getTestament and rescans the table, so a non-canonical code is scanned
        // three times.
        return isNewTestament(bookCode) || isOldTestament(bookCode) || isDeuterocanonical(bookCode);
    }

    public static boolean isDeuterocanonical(String bookCode) {
        // The testament is compared exactly, but the code is still matched case-insensitively, so
        // "tob" counts as DC.
        return getTestament(bookCode).equals("DC");
    }

    public static boolean isNewTestament(String bookCode) {
        // For example "JHN" gives true and "GLO" gives false, since its testament column is empty.
        return getTestament(bookCode).equals("NT");
    }

    public static boolean isOldTestament(String bookCode) {
        // For example "MAL" gives true, while "TOB" gives false because its testament is DC.
        return getTestament(bookCode).equals("OT");
    }

    /**
     * Returns column 1, which is empty for non-canonical rows and for unknown codes.
     */
    public static String getAbbreviation(String bookCode) {
        // Matches the code the same case-insensitive way as getTestament, so "rev" gives Rev.
        for (String[] book : books) {
            if (book[0].equalsIgnoreCase(bookCode)) {
                return book[1];
            }
        }
        return "";
    }
}
