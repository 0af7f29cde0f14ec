package app.importer;

/**
 * The home menu's actions, in the order of its rows: drawing (pen type 1), pen type 2, pen type 3,
 * the fourth and fifth items, and the refresh after the drawer closes.
 */
public interface HomeMenuListener {
    void onBluetoothToggled(boolean connect);

    void onPenTypeTwo(boolean connect);

    void onPenTypeThree(boolean connect);

    void onLoginRequested();

    void onVelsaZoRequested();

    void onNoticeRefresh();
}
