/*
 * Holds a static int and one shared instance of a holder whose two public booleans are each read
 * back through their own getter.
 */
package ai.solsavia.analyse.code;

/**
 * Flags read by LogSettings.
 */
public class u2bbu2bcu2bdu2c8 {
    public static int ʽ;

    public static class u2bb {
        public static final u2bc ʻ = new u2bc();
    }

    public static class u2bc {
        public boolean ʻ;
        public boolean ʻʼ;

        public boolean ʻ() {
            return ʻ;
        }

        public boolean ʼ() {
            return ʻʼ;
        }
    }
}
