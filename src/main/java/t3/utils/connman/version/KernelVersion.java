/*
 * Holds a kernel version number. parse drops everything from the first '-' and hands the rest to
 * Version's dot-splitting constructor, so "5.15.0-91-generic" gives 5.15.0. A part that is not a
 * number throws NumberFormatException. of builds major.minor with patch 0.
 */
package t3.utils.connman.version;

public class KernelVersion extends Version {

    public static KernelVersion of(int major, int minor) {
        return new KernelVersion(major, minor);
    }

    public static KernelVersion parse(String string) {
        String withoutExtension;
        if (string.contains("-")) {
            withoutExtension = string.substring(0, string.indexOf('-'));
        } else {
            withoutExtension = string;
        }
        return new KernelVersion(withoutExtension);
    }

    private KernelVersion(int major, int minor) {
        super(major, minor, 0);
    }

    private KernelVersion(String string) {
        super(string);
    }


    @Override
    public String toString() {
        return String.format("KernelVersion(%s)", super.toString());
    }
}
