package app.utils.connman;

/** TODO saved-queries */
public class LocationCombo {
}
