/** Calls the short TINIConvertor.doBuild from a fresh JVM: ShortBuild <class file> <image> <database>. */
public class ShortBuild {
    public static void main(String[] args) throws Exception {
        new TINIConvertor().doBuild(args[0], args[1], args[2], false);
    }
}
