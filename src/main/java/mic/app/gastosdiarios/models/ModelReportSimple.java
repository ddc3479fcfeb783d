/*
 * Holds one report row with a sign and a single amount, plus an optional detail, account and ISO
 * code, or an ad row that has only a date and an AdView. Only the date and the amount can change
 * after construction, and isAd is true exactly for rows built with the AdView constructor.
 */
package mic.app.gastosdiarios.models;

import com.google.android.gms.ads.AdView;

/**
 * A row of the one-sign report (a period total, or a record of a day), or a row that carries a
 * banner. The first value is both the search index and the concept shown.
 */
public class ModelReportSimple {
    private final String index;
    private final String label;
    private String date;
    private final String sign;
    private double amount;
    private final String detail;
    private final String account;
    private final String isoCode;
    private final AdView adView;

    public ModelReportSimple(String index, String label, String date, String sign, double amount) {
        // Short form for rows without detail, account or ISO code: all three become empty strings
        // rather than null.
        this(index, label, date, sign, amount, "", "", "");
    }

    public ModelReportSimple(String concept, String label, String date, String sign, double amount,
                             String detail, String account, String isoCode) {
        // The concept argument is stored as the index, so getIndex and getConcept always return
        // the same value.
        this.index = concept;
        this.label = label;
        this.date = date;
        this.sign = sign;
        this.amount = amount;
        this.detail = detail;
        this.account = account;
        this.isoCode = isoCode;
        this.adView = null;
    }

    /**
     * Every string except the date is empty, and amount stays at Java's default 0.0. This is the
     * only constructor that sets a non-null AdView.
     */
    public ModelReportSimple(AdView adView, String date) {
        this.index = "";
        this.label = "";
        this.date = date;
        this.sign = "";
        this.detail = "";
        this.account = "";
        this.isoCode = "";
        this.adView = adView;
    }

    public String getIndex() {
        return index;
    }

    public String getConcept() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSign() {
        return sign;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDetail() {
        return detail;
    }

    public String getAccount() {
        return account;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public boolean isAd() {
        return adView != null;
    }

    public AdView getAdView() {
        return adView;
    }
}
