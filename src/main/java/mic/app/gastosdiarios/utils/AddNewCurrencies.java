/*
 * The constructor does all the work: for each ISO code and symbol pair in CURRENCIES, it writes a
 * currency row only when the table lacks that ISO code. Running it again therefore adds nothing.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;

import mic.app.gastosdiarios.files.Database;

/**
 * Adds the currencies issued after the first currency list to the currency table, when missing.
 */
public class AddNewCurrencies {

    private static final String[][] CURRENCIES = {{"VES", "Bs.S"}, {"MRU", "UM"}, {"STN", "Db"},
            {"SLE", "Le"}, {"ZWG", "ZiG"}};

    public AddNewCurrencies(Context context) {
        Database database = new Database(context);
        for (String[] currency : CURRENCIES) {
            if (!database.existISOCode(currency[0])) {
                database.writeCurrency(0, currency[0], currency[1], "");
            }
        }
    }
}
