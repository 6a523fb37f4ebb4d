/*
 * Mutable tree of barcode scanner settings split into scan, decode and editing sections, each a
 * nested class of public fields with defaults set at construction. A caller creates one, changes
 * only the fields it needs and passes the whole object on. Every nested object is allocated per
 * instance, so changing one settings object never changes another. Enum defaults are not always
 * the first constant: the trigger mode starts at MOMENTARY, and the QR split mode at DISABLED, its
 * last constant.
 */
package com.mellerix.scannersdk.Dto;

/**
 * Barcode scanner settings.
 * Every length and version range defaults to the full range BarcodeScanner accepts, so a
 * symbology can be enabled without setting its range. Every symbology starts disabled.
 */
public class BarcodeScannerSettings {

    /**
     * The sections are public and not final, so a caller may swap in a whole prepared section;
     * each default section is a new object per settings instance.
     */
    public Scan scan = new Scan();
    public Decode decode = new Decode();
    public Editing editing = new Editing();

    /**
     * Scan settings.
     */
    public static class Scan {
        /**
         * MOMENTARY, the second constant, is the default; AUTO_OFF comes first only in declaration
         * order.
         */
        public TriggerMode triggerMode = TriggerMode.MOMENTARY;
        /**
         * The NORMAL marker and AUTO lighting are the defaults, each the first constant of its
         * enum.
         */
        public MarkerMode markerMode = MarkerMode.NORMAL;
        public LightMode lightMode = LightMode.AUTO;

        public enum TriggerMode {
            AUTO_OFF,
            MOMENTARY,
            ALTERNATE,
            CONTINUOUS,
            TRIGGER_RELEASE
        }

        public enum MarkerMode {
            NORMAL,
            AHEAD,
            OFF
        }

        public enum LightMode {
            AUTO,
            ALWAYS_ON,
            OFF
        }
    }

    /**
     * Decode settings.
     */
    public static class Decode {
        /**
         * Numeric decode options are shorts starting at 0. An int assigned here needs a cast and
         * keeps only its low 16 bits, so 65536 becomes 0.
         */
        public short sameBarcodeIntervalTime = 0;
        public InvertMode invertMode = InvertMode.DISABLED;
        public short decodeLevel = 0;
        /**
         * These three minimum lengths start at 0, unlike the lengthMin defaults of the matching
         * Itf, Stf and Codabar entries below (2, 2 and 3). The two sets are separate fields and
         * are not kept in step.
         */
        public short lengthMinItfParam = 0;
        public short lengthMinStfParam = 0;
        public short lengthMinCodabarParam = 0;
        /**
         * Each of the three on/off modes uses its own two-constant enum rather than a boolean, and
         * each defaults to DISABLED.
         */
        public PointScanMode pointScanMode = PointScanMode.DISABLED;
        public ReverseMode reverseMode = ReverseMode.DISABLED;
        public MirrorReflection mirrorReflection = MirrorReflection.DISABLED;
        /**
         * Both nested objects are created per Decode instance, so each settings object has its own
         * symbology switches and multi-line slots.
         */
        public Symbologies symbologies = new Symbologies();
        public MultiLineMode multiLineMode = new MultiLineMode();

        public enum InvertMode {
            DISABLED,
            AUTO,
            INVERSION_ONLY
        }

        public enum PointScanMode {
            DISABLED,
            ENABLED
        }

        public enum ReverseMode {
            DISABLED,
            ENABLED
        }

        public enum MirrorReflection {
            DISABLED,
            ENABLED
        }

        /**
         * Readable symbologies.
         */
        public static class Symbologies {
            /**
             * EAN-13/UPC-A, EAN-8 and UPC-E share the EanUpc type, but each field holds its own
             * instance, so enabling ean8 leaves the others off.
             */
            public EanUpc ean13upcA = new EanUpc();
            public EanUpc ean8 = new EanUpc();
            public EanUpc upcE = new EanUpc();
            public Itf itf = new Itf();
            public Stf stf = new Stf();
            public Codabar codabar = new Codabar();
            public Code39 code39 = new Code39();
            public Code93 code93 = new Code93();
            public Code128 code128 = new Code128();
            /**
             * Eight symbologies take no parameters and use the plain Symbology switch: msi,
             * plessey, aztec, gs1DataBarLimited, gs1Composite, maxiCode, pdf417 and microPdf417.
             */
            public Symbology msi = new Symbology();
            public Symbology plessey = new Symbology();
            public Symbology aztec = new Symbology();
            public Gs1DataBar gs1DataBar = new Gs1DataBar();
            public Symbology gs1DataBarLimited = new Symbology();
            public Gs1DataBarExpanded gs1DataBarExpanded = new Gs1DataBarExpanded();
            public Symbology gs1Composite = new Symbology();
            public Symbology maxiCode = new Symbology();
            public Symbology pdf417 = new Symbology();
            public Symbology microPdf417 = new Symbology();
            public QrCode qrCode = new QrCode();
            /**
             * Micro QR and SQRC have no class of their own and use VersionRange directly, with
             * ranges 1..4 and 1..40 and enabled false.
             */
            public VersionRange microQr = new VersionRange(1, 4);
            public VersionRange sqrc = new VersionRange(1, 40);
            public IqrCode iqrCode = new IqrCode();
            public DataMatrix dataMatrix = new DataMatrix();

            /** Symbology with an on/off switch only. */
            public static class Symbology {
                /**
                 * Starts false, as does every enabled flag in this class, including those of
                 * add-ons, version ranges, code number ranges and multi-line mode.
                 */
                public boolean enabled = false;
            }

            /** EAN-13/UPC-A, EAN-8 and UPC-E. */
            public static class EanUpc {
                public boolean enabled = false;
                public String firstCharacter = "";
                public String secondCharacter = "";
                public AddOn addOn = new AddOn();

                public static class AddOn {
                    /**
                     * The add-on has its own enabled flag, apart from the symbology's. addOn2Digit
                     * and addOn5Digit are independent booleans, so both can be set at once.
                     */
                    public boolean enabled = false;
                    public boolean addOn2Digit = false;
                    public boolean addOn5Digit = false;
                }
            }

            /** Interleaved 2 of 5 (length 2..99). */
            public static class Itf {
                public boolean enabled = false;
                /**
                 * These fields accept any short; the 2..99 range and lengthMin <= lengthMax are
                 * not enforced in this class.
                 */
                public short lengthMin = 2;
                public short lengthMax = 99;
                public boolean verifyCheckDigit = false;
            }

            /** Standard 2 of 5 (length 2..99). */
            public static class Stf {
                public boolean enabled = false;
                public short lengthMin = 2;
                public short lengthMax = 99;
                public boolean verifyCheckDigit = false;
                /**
                 * Stf and Codabar also take a start/stop character as a string, and its format is
                 * not checked here.
                 */
                public String startStopCharacter = "";
            }

            /** Codabar (length 3..99). */
            public static class Codabar {
                public boolean enabled = false;
                public short lengthMin = 3;
                public short lengthMax = 99;
                public String startStopCharacter = "";
                public boolean verifyCheckDigit = false;
            }

            /** Code39 (length 1..99). */
            public static class Code39 {
                public boolean enabled = false;
                public short lengthMin = 1;
                public short lengthMax = 99;
                public boolean verifyCheckDigit = false;
            }

            /** Code93 (length 1..99). */
            public static class Code93 {
                public boolean enabled = false;
                public short lengthMin = 1;
                public short lengthMax = 99;
            }

            /** Code128 (length 1..99). */
            public static class Code128 {
                public boolean enabled = false;
                public short lengthMin = 1;
                public short lengthMax = 99;
            }

            /** GS1 DataBar. */
            public static class Gs1DataBar {
                public boolean enabled = false;
                /**
                 * stacked is a separate flag beside enabled, and both default to false.
                 */
                public boolean stacked = false;
            }

            /** GS1 DataBar Expanded (length 1..99). */
            public static class Gs1DataBarExpanded {
                public boolean enabled = false;
                public boolean stacked = false;
                public short lengthMin = 1;
                public short lengthMax = 99;
            }

            /** Symbology with a version range. */
            public static class VersionRange {
                public boolean enabled = false;
                /**
                 * These fields have no defaults of their own; every instance gets its range from
                 * the constructor.
                 */
                public short versionMin;
                public short versionMax;

                public VersionRange(int versionMin, int versionMax) {
                    // The int arguments are narrowed to short, so a value above 32767 would wrap:
                    // 40000 becomes -25536. Every range built in this class is far below that.
                    this.versionMin = (short) versionMin;
                    this.versionMax = (short) versionMax;
                }
            }

            /** QR code (model 1: 1..22, model 2: 1..40). */
            public static class QrCode {
                /**
                 * The QR switch and each model range have separate enabled flags, all false, so
                 * turning on qrCode alone leaves model1 and model2 with enabled false.
                 */
                public boolean enabled = false;
                public SplitModeQr splitMode = SplitModeQr.DISABLED;
                public VersionRange model1 = new VersionRange(1, 22);
                public VersionRange model2 = new VersionRange(1, 40);

                public enum SplitModeQr {
                    EDIT,
                    NON_EDIT,
                    BATCH_EDIT,
                    DISABLED
                }
            }

            /** iQR code (square: 1..61, rectangle: 1..15). */
            public static class IqrCode {
                public boolean enabled = false;
                public SplitModeIqr splitMode = SplitModeIqr.DISABLED;
                /**
                 * The square and rectangle ranges are independent VersionRange objects with their
                 * own flags.
                 */
                public VersionRange square = new VersionRange(1, 61);
                public VersionRange rectangle = new VersionRange(1, 15);

                public enum SplitModeIqr {
                    EDIT,
                    NON_EDIT,
                    DISABLED
                }
            }

            /** DataMatrix (square: 1..24, rectangle: 1..6). */
            public static class DataMatrix {
                public boolean enabled = false;
                /**
                 * CodeNumberRange has the same shape as VersionRange but is a separate type whose
                 * fields are named for code numbers.
                 */
                public CodeNumberRange square = new CodeNumberRange(1, 24);
                public CodeNumberRange rectangle = new CodeNumberRange(1, 6);

                public static class CodeNumberRange {
                    public boolean enabled = false;
                    public short codeNumberMin;
                    public short codeNumberMax;

                    public CodeNumberRange(int codeNumberMin, int codeNumberMax) {
                        // These values are narrowed to short like VersionRange's; the 1..24 and
                        // 1..6 defaults fit easily.
                        this.codeNumberMin = (short) codeNumberMin;
                        this.codeNumberMax = (short) codeNumberMax;
                    }
                }
            }
        }

        /**
         * Multi-line reading.
         */
        public static class MultiLineMode {
            public boolean enabled = false;
            /**
             * Three independent slots, each starting with type NONE.
             */
            public Symbology symbology1st = new Symbology();
            public Symbology symbology2nd = new Symbology();
            public Symbology symbology3rd = new Symbology();

            /**
             * One multi-line slot. A zero lengthMin is replaced by the symbology's lowest
             * allowed value when the slot is sent.
             */
            public static class Symbology {
                /**
                 * The type picks one of nine symbologies or NONE; the other fields of the slot are
                 * stored whatever the type is.
                 */
                public MultiLineSymbologyType symbologyType = MultiLineSymbologyType.NONE;
                public String firstCharacter = "";
                public String secondCharacter = "";
                public String startStopCharacter = "";
                public short lengthMin = 0;
                /**
                 * lengthMax starts at 99, matching the upper bound of the per-symbology entries
                 * above.
                 */
                public short lengthMax = 99;
                public boolean verifyCheckDigit = false;

                public enum MultiLineSymbologyType {
                    NONE,
                    EAN13UPCA,
                    EAN8,
                    UPCE,
                    INTERLEAVED2OF5,
                    STANDARD2OF5,
                    CODABAR,
                    CODE39,
                    CODE93,
                    CODE128
                }
            }
        }
    }

    /**
     * Editing of the read data.
     */
    public static class Editing {
        /**
         * Editing has one object per symbology that offers output options, and every boolean
         * option starts false.
         */
        public Ean13 ean13 = new Ean13();
        public UpcA upcA = new UpcA();
        public Ean8 ean8 = new Ean8();
        public UpcE upcE = new UpcE();
        public Code39 code39 = new Code39();
        public Codabar codabar = new Codabar();
        public Itf itf = new Itf();
        public Stf stf = new Stf();
        public Sqrc sqrc = new Sqrc();

        public static class Ean13 {
            public boolean reportCheckDigit = false;
        }

        public static class UpcA {
            public boolean reportCheckDigit = false;
            public boolean addLeadingZero = false;
        }

        public static class Ean8 {
            public boolean reportCheckDigit = false;
            public boolean convertToEan13 = false;
        }

        public static class UpcE {
            public boolean reportCheckDigit = false;
            public boolean addLeadingZero = false;
            /**
             * UPC-E can be converted to UPC-A. reportNumberSystemCharacterOfConvertedUpcA is a
             * separate flag and is stored even when convertToUpcA is false.
             */
            public boolean convertToUpcA = false;
            public boolean reportNumberSystemCharacterOfConvertedUpcA = false;
        }

        public static class Code39 {
            public boolean reportCheckDigit = false;
            public boolean reportStartStopCharacter = false;
        }

        public static class Codabar {
            public boolean reportCheckDigit = false;
            public boolean reportStartStopCharacter = false;
            /**
             * Codabar is the only editing entry with an upper-case conversion flag.
             */
            public boolean convertToUpperCase = false;
        }

        public static class Itf {
            public boolean reportCheckDigit = false;
        }

        public static class Stf {
            public boolean reportCheckDigit = false;
        }

        public static class Sqrc {
            /**
             * Sqrc is the only editing entry set by enums. It starts at PUBLIC_AND_PRIVATE_DATA
             * for a correct key and NONE for an incorrect one.
             */
            public CorrectKeyDecode correctKeyDecode = CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
            public IncorrectKeyDecode incorrectKeyDecode = IncorrectKeyDecode.NONE;

            public enum CorrectKeyDecode {
                ONLY_PRIVATE_DATA,
                PUBLIC_AND_PRIVATE_DATA
            }

            public enum IncorrectKeyDecode {
                NONE,
                ONLY_PUBLIC_DATA
            }
        }
    }
}
