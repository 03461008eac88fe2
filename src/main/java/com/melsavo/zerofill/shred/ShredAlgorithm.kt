package com.melsavo.zerofill.shred

/**
 * Secure Deletion Algorithms.
 * 
 * This sealed class defines the various secure deletion methods available in the application.
 * Each algorithm consists of a sequence of passes, where each pass involves writing a specific
 * pattern (or random data) to the file.
 * 
 * Based on industry standards and common practices:
 * - DoD 5220.22-M (US Dept of Defense)
 * - Gutmann Method (35 pass)
 * - NIST 800-88 (Guidelines for Media Sanitization)
 * - HMG IS5 (UK)
 * - AR 380-19 (US Army)
 */
sealed class ShredAlgorithm(
    val id: String,
    val title: String,
    val subtitle: String,
    val passPattern: List<PassPattern>
) {
    /**
     * Represents a single pass in the shredding process.
     * @param type The type of data to write (Fixed Zero, Fixed One, Random, or Custom).
     * @param verify If true, the data is read back and verified after writing.
     * @param customPattern Optional byte array for custom patterns (e.g. for Gutmann).
     */
    data class PassPattern(
        val type: PatternType,
        val verify: Boolean,
        val customPattern: ByteArray? = null
    ) {
        // Compares the custom pattern by content rather than by reference.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PassPattern

            if (type != other.type) return false
            if (verify != other.verify) return false
            if (customPattern != null) {
                if (other.customPattern == null) return false
                if (!customPattern.contentEquals(other.customPattern)) return false
            } else if (other.customPattern != null) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + verify.hashCode()
            result = 31 * result + (customPattern?.contentHashCode() ?: 0)
            return result
        }
    }

    enum class PatternType {
        FIXED_ZERO,    // Writes 0x00
        FIXED_ONE,     // Writes 0xFF
        RANDOM,        // Writes randomized bytes
        FIXED_CUSTOM   // Writes the specific customPattern byte(s)
    }

    // --- Standard Algorithm Definitions ---

    /**
     * DoD 5220.22-M (E): The classic US DoD standard.
     * 0x00, 0xFF, Random.
     */
    object UsDod5220_22M : ShredAlgorithm(
        "us_dod_5220_22m",
        "US DoD 5220.22-M (E) (3 pass)",
        "Zero, One, Random. (Standard E)",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, true),
            PassPattern(PatternType.FIXED_ONE, true),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * DoD 5220.22-M ECE: The more rigorous version (7 pass).
     */
    object UsDod5220_22MEce : ShredAlgorithm(
        "us_dod_5220_22m_ece",
        "US DoD 5220.22-M ECE (7 pass)",
        "Extended DoD. Zero, One, Random x2, Zero, One, Random.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, true),
            PassPattern(PatternType.FIXED_ONE, true),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.FIXED_ZERO, true),
            PassPattern(PatternType.FIXED_ONE, true),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * DoD 5220.22-M (SSD): Optimized for solid-state drives.
     * Random, 0x00, 0xFF, Random.
     */
    object UsDod5220_22Ssd : ShredAlgorithm(
        "us_dod_5220_22_ssd",
        "US DoD 5220.22-M SSD (4 pass)",
        "SSD optimized. Random, Zero, One, Random.",
        listOf(
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * Gutmann Method (35 pass).
     * 4x Random, 27 single-byte patterns, 4x Random.
     */
    object Gutmann : ShredAlgorithm(
        "gutmann",
        "Gutmann (35 pass)",
        "State-of-the-art 35-pass method.",
        mutableListOf<PassPattern>().apply {
            // Passes 1-4: Random
            repeat(4) { add(PassPattern(PatternType.RANDOM, false)) }

            // Passes 5-31: Fixed byte patterns
            listOf(
                0x55, 0xAA, 0x92, 0x49, 0x24, 0x00, 0x11, 0x22, 0x33, 0x44,
                0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE,
                0xFF, 0x92, 0x49, 0x24, 0x6D, 0xB6, 0xDB
            ).forEach { b ->
                add(PassPattern(PatternType.FIXED_CUSTOM, false, byteArrayOf(b.toByte())))
            }

            // Passes 32-35: Random
            repeat(4) { add(PassPattern(PatternType.RANDOM, false)) }
        }
    )

    /**
     * NIST 800-88: Zero then Random, both verified.
     */
    object Nist800_88 : ShredAlgorithm(
        "nist_800_88",
        "NIST 800\u201388 (2 pass)",
        "Patterned write plus verification, simplified.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, true),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * NIST 800-88 Rev 1 (Clear): 1 verified pass of random data.
     */
    object Nist800_88_Rev1 : ShredAlgorithm(
        "nist_800_88_rev1",
        "NIST 800-88 Rev. 1 (1 pass)",
        "1 pass of random data (Clear).",
        listOf(
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * HMG IS5 (3 pass): UK Government standard.
     * 0x00, 0xFF, Random.
     */
    object BritishHmgIs5 : ShredAlgorithm(
        "british_hmg_is5",
        "HMG InfoSec No.5 (3 pass)",
        "Zeroes, ones, then random.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * BSI 2011 VS: German Federal Office for Information Security.
     * 5 verified random passes.
     */
    object Bsi2011Vs : ShredAlgorithm(
        "bsi_2011_vs",
        "German BSI 2011-VS (5 pass)",
        "5 passes of Random/Complement sequences.",
        listOf(
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * Schneier (7 pass).
     * 0xFF, 0x00, Random x5.
     */
    object BruceSchneier : ShredAlgorithm(
        "bruce_schneier",
        "Bruce Schneier (7 pass)",
        "0s, 1s, then five random passes.",
        listOf(
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.RANDOM, false)
        )
    )

    /**
     * AR 380-19 (US Army).
     * Random, 0x00, 0xFF.
     */
    object UsAr380_19 : ShredAlgorithm(
        "us_ar380_19",
        "US AR380-19 (3 pass)",
        "Random, Zero, One. (US Army)",
        listOf(
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, true) // Final pass verify
        )
    )

    /**
     * VSITR (7 pass): German standard.
     * 00, FF, 00, FF, 00, FF, 41 ('A').
     */
    object GermanVsitr : ShredAlgorithm(
        "german_vsitr",
        "German VSITR (7 pass)",
        "Alternating 0/1, final pass 'A'.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_CUSTOM, true, byteArrayOf(0x41))
        )
    )

    /**
     * GOST R 50739-95 (Russia)
     * 0x00 & Random.
     */
    object RussianGostP50739 : ShredAlgorithm(
        "russian_gost_p50739",
        "Russian GOST R 50739-95 (2 pass)",
        "0s then random.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.RANDOM, false)
        )
    )

    /**
     * Extreme algorithm combining DoD, Gutmann, and Random passes.
     * Structure:
     * 1. 5x Random
     * 2. 3x DoD Triplets (Zero, One, Random), verified
     * 3. 4x Random
     * 4. 27 Gutmann byte patterns
     * 5. 4x Random
     * 6. 3x Final Random
     */
    object MelsaVoExtreme : ShredAlgorithm(
        "ekyou_labs_extreme",
        "Acme Extreme (50 pass)",
        "Extreme 50-pass algorithm including DoD and Gutmann.",
        mutableListOf<PassPattern>().apply {
            repeat(2) { add(PassPattern(PatternType.RANDOM, false)) }
            repeat(2) { add(PassPattern(PatternType.RANDOM, false)) }
            add(PassPattern(PatternType.RANDOM, false))
            repeat(3) {
                add(PassPattern(PatternType.FIXED_ZERO, true))
                add(PassPattern(PatternType.FIXED_ONE, true))
                add(PassPattern(PatternType.RANDOM, true))
            }
            repeat(4) { add(PassPattern(PatternType.RANDOM, false)) }
            listOf(
                0x55, 0xAA, 0x92, 0x49, 0x24, 0x00, 0x11, 0x22, 0x33, 0x44,
                0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE,
                0xFF, 0x92, 0x49, 0x24, 0x6D, 0xB6, 0xDB
            ).forEach { b ->
                add(PassPattern(PatternType.FIXED_CUSTOM, false, byteArrayOf(b.toByte())))
            }
            repeat(4) { add(PassPattern(PatternType.RANDOM, false)) }
            repeat(3) { add(PassPattern(PatternType.RANDOM, false)) }
        }
    )
    /**
     * ADF 2025 (4 pass)
     */
    object MelsaVoAdf2025 : ShredAlgorithm(
        "ekyou_labs_adf_2025",
        "ADF 2025 (4 pass)",
        "0xFF, AES-256 (Random), Unique+Verify, Random.",
        listOf(
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, false),
            PassPattern(PatternType.RANDOM, true),
            PassPattern(PatternType.RANDOM, false)
        )
    )

    companion object {
        val standardAlgorithms: List<ShredAlgorithm> by lazy { listOf(
            BritishHmgIs5,
            UsDod5220_22M,
            GermanVsitr,
            RussianGostP50739,
            BruceSchneier,
            Nist800_88,
            Nist800_88_Rev1,
            RcmpTssitOpsIi,
            Gutmann,
            MelsaVoExtreme,
            MelsaVoAdf2025,
            NatoStandard,
            UsDod5220_22MEce,
            Bsi2011Vs,
            FlashSsd,
            Ism6_2_92,
            Nzsit402,
            CsecItsg06,
            NavsoP5239_26_Rll,
            NavsoP5239_26_Mfm,
            UsDod5220_22Ssd,
            NcscTg025,
            UsAr380_19
        ) }
    }

    /**
     * RCMP TSSIT OPS-II
     */
    object RcmpTssitOpsIi : ShredAlgorithm(
        "rcmp_tssit_ops_ii",
        "Canadian RCMP TSSIT OPS-II (7 pass)",
        "Alternating 0/1 sequences with final random pass.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * NATO Standard
     */
    object NatoStandard : ShredAlgorithm(
        "nato_standard",
        "NATO Standard (7 pass)",
        "Alternating 0/1 for 6 passes, then random.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * FLASH SSD
     * 0xFF then 0x00.
     */
    object FlashSsd : ShredAlgorithm(
        "flash_ssd",
        "Flash SSD (2 pass)",
        "Optimized for SSD/Flash. 1s then 0s.",
        listOf(
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_ZERO, false)
        )
    )

    /**
     * CSEC ITSG-06 (Canada)
     */
    object CsecItsg06 : ShredAlgorithm(
        "csec_itsg_06",
        "CSEC ITSG-06 (3 pass)",
        "Canadian standard. 0s, 1s, Random.",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, true),
            PassPattern(PatternType.FIXED_ONE, true),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * Australian Gov ISM 6.2.92
     */
    object Ism6_2_92 : ShredAlgorithm(
        "ism_6_2_92",
        "Australian ISM 6.2.92 (1 pass)",
        "Australian Gov standard. Random overwrite.",
        listOf(
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * NZSIT 402 (New Zealand)
     */
    object Nzsit402 : ShredAlgorithm(
        "nzsit_402",
        "NZSIT 402 (1 pass)",
        "New Zealand standard. Random overwrite.",
        listOf(
            PassPattern(PatternType.RANDOM, true)
        )
    )
    
    /**
     * NAVSO P-5239-26 (MFM)
     */
    object NavsoP5239_26_Mfm : ShredAlgorithm(
        "navso_p5239_26_mfm",
        "NAVSO P-5239-26 MFM (3 pass)",
        "1s, then 0x7FFFFFFF, then random. (MFM drives)",
        listOf(
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_CUSTOM, false, byteArrayOf(0x7F, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())),
            PassPattern(PatternType.RANDOM, true)
        )
    )
    
    /**
     * NAVSO P-5239-26 (RLL - Run Length Limited 2,7)
     */
    object NavsoP5239_26_Rll : ShredAlgorithm(
        "navso_p5239_26_rll",
        "NAVSO P-5239-26 RLL (3 pass)",
        "1s, then 0x27FFFFFF, then random. (RLL 2,7 drives)",
        listOf(
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.FIXED_CUSTOM, false, byteArrayOf(0x27, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())),
            PassPattern(PatternType.RANDOM, true)
        )
    )
    
    /**
     * NCSC-TG-025 (Forest Green Book)
     * 0s, 1s, Random.
     */
    object NcscTg025 : ShredAlgorithm(
        "ncsc_tg_025",
        "NCSC-TG-025 (3 pass)",
        "Zeros, Ones, Random. (Forest Green Book)",
        listOf(
            PassPattern(PatternType.FIXED_ZERO, false),
            PassPattern(PatternType.FIXED_ONE, false),
            PassPattern(PatternType.RANDOM, true)
        )
    )

    /**
     * Filler: the given number of 0xFF passes.
     */
    class OneFiller(val passesCount: Int) : ShredAlgorithm(
        "one_filler",
        "One Filler",
        "$passesCount pass(es) of 0xFF bytes.",
        List(passesCount) { PassPattern(PatternType.FIXED_ONE, false) }
    )

    /**
     * Filler: the given number of random passes.
     */
    class RandomFiller(val passesCount: Int) : ShredAlgorithm(
        "random_filler",
        "Random Filler",
        "$passesCount random pass(es).",
        List(passesCount) { PassPattern(PatternType.RANDOM, false) }
    )

    /**
     * Filler: the given number of 0x00 passes.
     */
    class ZeroFiller(val passesCount: Int) : ShredAlgorithm(
        "zero_filler",
        "Zero Filler",
        "$passesCount pass(es) of 0x00 bytes.",
        List(passesCount) { PassPattern(PatternType.FIXED_ZERO, false) }
    )
}
