/*
 * Fixed reasons a pasted user is refused, each carrying the message text that getText returns for
 * display.
 */
package t3.eldanex.gui.users;

/**
 * Why a pasted user cannot be inserted as it is.
 */
enum ValidationProblem {
    DUPLICATE_NAME("A user with this name exists in the database"),
    NON_EXISTING_ROLE("Some of its roles do not exist on this connection");

    private final String text;

    ValidationProblem(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }
}
