/*
 * Shows a short notice over a shell by turning the caller's enum kind into a MessageType and
 * passing it on to Messages.presenter.
 */
package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.widgets.Shell;

/**
 * Shows a short notice of a given kind (success, info, warning, error) over a shell; the kind is
 * any enum whose constant names match {@link MessageType}, unknown kinds show as info.
 */
public final class Notifier {

    public static final Notifier INSTANCE = new Notifier();

    private Notifier() {
    }

    public void show(Shell shell, Enum<?> type, String message) {
        Messages.presenter.show(shell, toMessageType(type), message);
    }

    /**
     * Matches on the constant name only, so any enum with a constant named like a MessageType
     * constant works. A null kind, or a name that no MessageType constant has, falls back to INFO.
     */
    static MessageType toMessageType(Enum<?> type) {
        if (type != null) {
            for (MessageType value : MessageType.values()) {
                if (value.name().equals(type.name())) {
                    return value;
                }
            }
        }
        return MessageType.INFO;
    }
}
