/*
 * Lists schedule frequencies, each with the label getDisplayValue returns. It registers XStream
 * type aliases so that data stored under any of these four alias names is read back as this enum.
 */
package task.model;

import com.thoughtworks.xstream.XStream;

public enum ScheduleFrequency {

    ONCE("Once"),
    EVERY("Every"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    CUSTOM("Custom");

    private final String displayValue;

    ScheduleFrequency(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public static void registerConverters(XStream xStream) {
        xStream.aliasType("t3.f.at", ScheduleFrequency.class);
        xStream.aliasType("t3.f.as", ScheduleFrequency.class);
        xStream.aliasType("t3.f.au", ScheduleFrequency.class);
        xStream.aliasType("TaskTime", ScheduleFrequency.class);
    }
}
