/*
 * Builds a one-sheet Excel workbook from a list of export rows and writes it to a given file.
 * create lays out the sheet from the top down. The write helpers fill rows 0 to 2 with the title,
 * the subtitle or today's date, and the selected accounts, and row 4 with the headers. One data
 * row per item follows from row 5, with columns chosen by the report number, and a totals row
 * comes after one blank row. The header count sets how wide the merged top rows are, so it should
 * match the columns the chosen report writes. I/O, write, index and out-of-memory failures in
 * create are recorded, shown in a dialog, and make it return false.
 */
package mic.app.gastosdiarios.files;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

/**
 * Class for create a workbook
 */
public class FileXLS {
    private static final String TAG = "FILE_XLS";
    //list of reports
    private static final int MOVEMENT_LIST = 0;
    /**
     * These constants are matched against the reportNumber given to create, and each one selects a
     * column layout and a set of totals.
     */
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int REPORT_BY_DATE = 2;
    private static final int REPORT_BY_DATE_DAY = 3;
    private static final int AGENDA = 4;
    private static final int TRENDS_BY_CATEGORY = 5;
    private final Context context;
    private final String title;
    /**
     * Rows of the report, one sheet row per item; the total helpers also sum it.
     */
    private final List<ModelExport> listExport;
    /**
     * Column titles for row 4; its size also sets the last column of the merged title, date and
     * account rows.
     */
    private final List<String> listHeaders;
    private final CustomDialog customDialog;
    private final Function func;
    /**
     * Not final, because writeCurrentDate replaces an empty value with today's full date and keeps
     * it.
     */
    private String subtitle;

    FileXLS(Context context, String title, String subtitle,
            List<ModelExport> listExport, List<String> listHeaders) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.listExport = listExport;
        this.listHeaders = listHeaders;
        customDialog = new CustomDialog(context);
        func = new Function(context);
    }

    /**
     * Define format of cells (number format, borders, background, font).
     */
    private WritableCellFormat getCellFormat(String type) {
        // Every format starts as 10pt Tahoma with a thin gray border. 'date', 'time', 'number' and
        // 'money' first swap in a date or number pattern and then get the font back. Any other
        // type, such as 'text', keeps the plain cell. 'total' throws all of that away for a
        // two-decimal cell with a bold font, a double black border and a pale blue background. On
        // a WriteException the cell is returned as far as it was configured.
        WritableCellFormat cell;
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 10);
        cell = new WritableCellFormat(font);
        try {
            if (type.equals("date")) {
                cell = new WritableCellFormat(DateFormats.FORMAT2);
            }
            if (type.equals("time")) {
                cell = new WritableCellFormat(DateFormats.FORMAT7);
            }
            if (type.equals("number")) {
                cell = new WritableCellFormat(NumberFormats.FLOAT);
            }
            if (type.equals("money")) {
                cell = new WritableCellFormat(new NumberFormat("0.00"));
            }

            cell.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50);
            cell.setFont(font);
            if (type.equals("total")) {
                font = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.BOLD);
                cell = new WritableCellFormat(new NumberFormat("0.00"));
                cell.setBorder(Border.ALL, BorderLineStyle.DOUBLE, Colour.BLACK);
                cell.setBackground(Colour.PALE_BLUE);
                cell.setFont(font);
            }
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return cell;
    }

    /**
     * Get country code
     */
    private String getIsoCode() {
        // Returns the ISO country code of the current mobile network, which create passes to the
        // workbook locale; requireNonNull throws NullPointerException when no telephony service is
        // returned, and create does not catch that.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        Objects.requireNonNull(tm);
        return tm.getNetworkCountryIso();
    }

    /**
     * Get total of amount
     */
    private double getTotalAmount() {
        // Plain sum over every export row, so an empty list gives 0.0; create uses it for the
        // REPORT_BY_CATEGORY and TRENDS_BY_CATEGORY totals.
        double total = 0.0D;
        for (int i = 0; i < listExport.size(); i++) {
            total += listExport.get(i).getAmount();
        }
        return total;
    }

    /**
     * Get the sum of all accounts for type expense
     */
    private double getTotalExpense() {
        // Feeds the expense total of MOVEMENT_LIST, REPORT_BY_DATE, REPORT_BY_DATE_DAY and AGENDA.
        double total = 0.0D;
        for (int i = 0; i < listExport.size(); i++) {
            total += listExport.get(i).getExpense();
        }
        return total;
    }

    /**
     * Get the sum of all accounts for type income
     */
    private double getTotalIncome() {
        // Feeds the income total of the same four reports that use getTotalExpense.
        double total = 0.0D;
        for (int i = 0; i < listExport.size(); i++) {
            total += listExport.get(i).getIncome();
        }
        return total;
    }

    /**
     * Write current date
     */
    private void writeCurrentDate(WritableSheet sheet) {
        WritableCellFormat cell;
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        cell = new WritableCellFormat(font);
        try {
            // The generated date is stored back in the field, so it is computed only once per
            // instance.
            if (subtitle.equals("")) {
                subtitle = func.getCompleteDate(func.getDate());
            }
            cell.setAlignment(Alignment.CENTRE);
            // Row 1 is merged across the table width; with 8 headers that covers columns 0 to 7.
            sheet.mergeCells(0, 1, listHeaders.size() - 1, 1);
            sheet.addCell(new Label(0, 1, subtitle, cell));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Write headers
     */
    private void writeHeaders(WritableSheet sheet) {
        WritableCellFormat cell;
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.BOLD);
        cell = new WritableCellFormat(font);
        try {
            cell.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            cell.setAlignment(Alignment.CENTRE);
            cell.setBackground(Colour.PALE_BLUE);
            for (int i = 0; i < listHeaders.size(); i++) {
                // Headers sit on row 4, which leaves row 3 blank under the three banner rows;
                // create starts data on row 5.
                sheet.addCell(new Label(i, 4, listHeaders.get(i), cell));
            }
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Write list of selected accounts
     */
    private void writeSelectedAccount(WritableSheet sheet) {
        WritableCellFormat cell;
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        cell = new WritableCellFormat(font);
        try {
            cell.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 2, listHeaders.size() - 1, 2);
            // A new Database is opened on each call just to read the selected-accounts text for
            // row 2.
            Database database = new Database(context);
            String selectedAccounts = func.getSelectedAccounts(database);
            sheet.addCell(new Label(0, 2, selectedAccounts, cell));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Write title of report
     */
    private void writeTitle(WritableSheet sheet) {
        WritableCellFormat cell;
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 14, WritableFont.BOLD);
        cell = new WritableCellFormat(font);
        try {
            cell.setAlignment(Alignment.CENTRE);
            // Row 0 carries the title, merged across the same width as the rows below it.
            sheet.mergeCells(0, 0, listHeaders.size() - 1, 0);
            sheet.addCell(new Label(0, 0, title, cell));
        } catch (WriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Create the Excel workbook
     */
    public boolean create(File path, int reportNumber) {
        try {
            WorkbookSettings wbSettings = new WorkbookSettings();
            // The network country code from getIsoCode becomes the locale in the workbook
            // settings.
            wbSettings.setLocale(new Locale(getIsoCode()));
            WritableWorkbook book = Workbook.createWorkbook(path, wbSettings);
            //creates sheet
            WritableSheet sheet = book.createSheet(title, 0);
            //hide gridlines
            SheetSettings sheetSettings = sheet.getSettings();
            sheetSettings.setShowGridLines(false);

            //define custom wide columns
            sheetSettings.setDefaultColumnWidth(15);

            //create cell formats
            WritableCellFormat text = getCellFormat("text");
            // Each format is built once here and shared by every cell that uses it.
            WritableCellFormat moneyLeft = getCellFormat("money");
            WritableCellFormat date = getCellFormat("date");
            WritableCellFormat time = getCellFormat("time");
            // A second 'text' format is needed for centring, because setting the alignment on text
            // itself would centre every text cell as well.
            WritableCellFormat textCenter = getCellFormat("text");
            WritableCellFormat totals = getCellFormat("total");
            textCenter.setAlignment(Alignment.CENTRE);

            // The banner rows and headers are written whether or not there is data, so an empty
            // list still yields a titled sheet with headers only.
            writeTitle(sheet);
            writeCurrentDate(sheet);
            writeSelectedAccount(sheet);
            writeHeaders(sheet);

            // With an empty list no data rows and no totals are written.
            if (!listExport.isEmpty()) {
                ModelExport export;
                int row = 5;

                for (int i = 0; i < listExport.size(); i++) {
                    export = listExport.get(i);
                    // Each case writes its own column layout, which should line up with
                    // listHeaders, and writes the period as a number cell in the centred format. A
                    // reportNumber outside 0 to 5 matches no case, so its rows stay empty while
                    // row still advances, and the totals switch writes nothing either.
                    switch (reportNumber) {
                        case MOVEMENT_LIST:
                            // Eight columns: period, date, time, account, category, income,
                            // expense and detail; date and time use the date and time patterns
                            // from getCellFormat.
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), textCenter));
                            sheet.addCell(new DateTime(1, row, export.getDate(), date));
                            sheet.addCell(new DateTime(2, row, export.getTime(), time));
                            sheet.addCell(new Label(3, row, export.getAccount(), text));
                            sheet.addCell(new Label(4, row, export.getCategory(), text));
                            sheet.addCell(new jxl.write.Number(5, row, export.getIncome(), moneyLeft));
                            sheet.addCell(new jxl.write.Number(6, row, export.getExpense(), moneyLeft));
                            sheet.addCell(new Label(7, row, export.getDetail(), text));
                            break;
                        case REPORT_BY_CATEGORY:
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), textCenter));
                            sheet.addCell(new Label(1, row, export.getConcept(), text));
                            sheet.addCell(new jxl.write.Number(2, row, export.getAmount(), moneyLeft));
                            break;
                        case REPORT_BY_DATE:
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), textCenter));
                            sheet.addCell(new Label(1, row, export.getConcept(), text));
                            sheet.addCell(new jxl.write.Number(2, row, export.getIncome(), moneyLeft));
                            sheet.addCell(new jxl.write.Number(3, row, export.getExpense(), moneyLeft));
                            break;
                        case REPORT_BY_DATE_DAY:
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), textCenter));
                            sheet.addCell(new Label(1, row, export.getConcept(), text));
                            sheet.addCell(new jxl.write.Number(2, row, export.getIncome(), moneyLeft));
                            sheet.addCell(new jxl.write.Number(3, row, export.getExpense(), moneyLeft));
                            sheet.addCell(new Label(4, row, export.getDetail(), text));
                            break;
                        // Balance is written on each row in column 3, but the totals switch below
                        // adds up only income and expense.
                        case AGENDA:
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), textCenter));
                            sheet.addCell(new jxl.write.Number(1, row, export.getIncome(), moneyLeft));
                            sheet.addCell(new jxl.write.Number(2, row, export.getExpense(), moneyLeft));
                            sheet.addCell(new jxl.write.Number(3, row, export.getBalance(), moneyLeft));
                            break;
                        case TRENDS_BY_CATEGORY:
                            // A non-empty concept marks a group heading: the concept goes in
                            // column 0 with blank bordered cells beside it. Other rows are
                            // indented under it, with the category in column 1 and the amount in
                            // column 2.
                            if (!export.getConcept().isEmpty()) {
                                sheet.addCell(new Label(0, row, export.getConcept(), text));
                                sheet.addCell(new Label(1, row, "", text));
                                sheet.addCell(new Label(2, row, "", text));
                            } else {
                                sheet.addCell(new Label(0, row, "", text));
                                sheet.addCell(new Label(1, row, export.getCategory(), text));
                                sheet.addCell(new jxl.write.Number(2, row, export.getAmount(), moneyLeft));
                            }
                            break;
                    }
                    // Advances for every item, including those a case left empty.
                    row++;
                }

                // report totals
                switch (reportNumber) {
                    // Totals go on row + 1, which leaves one blank row after the data. With three
                    // items, for example, the data fills rows 5 to 7, row ends at 8, and the
                    // totals land on row 9 in the same columns as the values they sum.
                    case MOVEMENT_LIST:
                        sheet.addCell(new jxl.write.Number(5, row + 1, getTotalIncome(), totals));
                        sheet.addCell(new jxl.write.Number(6, row + 1, getTotalExpense(), totals));
                        break;
                    case REPORT_BY_CATEGORY:
                        Log.i(TAG, "Report by category");
                        sheet.addCell(new jxl.write.Number(2, row + 1, getTotalAmount(), totals));
                        break;
                    case REPORT_BY_DATE:
                        sheet.addCell(new jxl.write.Number(2, row + 1, getTotalIncome(), totals));
                        sheet.addCell(new jxl.write.Number(3, row + 1, getTotalExpense(), totals));
                        break;
                    case REPORT_BY_DATE_DAY:
                        Log.i(TAG, "Report by day");
                        sheet.addCell(new jxl.write.Number(2, row + 1, getTotalIncome(), totals));
                        sheet.addCell(new jxl.write.Number(3, row + 1, getTotalExpense(), totals));
                        break;
                    case AGENDA:
                        sheet.addCell(new jxl.write.Number(1, row + 1, getTotalIncome(), totals));
                        sheet.addCell(new jxl.write.Number(2, row + 1, getTotalExpense(), totals));
                        break;
                    case TRENDS_BY_CATEGORY:
                        // getTotalAmount adds the amount of every item, including concept heading
                        // rows whose amount is not shown in the sheet.
                        sheet.addCell(new jxl.write.Number(2, row + 1, getTotalAmount(), totals));
                        break;
                }
            }

            //write the new Excel sheet
            book.write();

            //close workbook
            book.close();

            // Cells reach the file only through write(), which has to come before close().
            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // The IOException dialog names the target file; the other two catches show the
            // exception type and message under a separate title.
            customDialog.createDialog(R.string.message_attention_21,
                    path.getName() + "\n error: " + e.getMessage(),
                    R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_29,
                    "ArrayIndexOutOfBoundsException!\n" + "error: " + e.getMessage(),
                    R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
        } catch (WriteException | OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_29,
                    "WriteException!\n" + "error: " + e.getMessage(),
                    R.layout.dialog_attention);
            Log.e(TAG, "Error: " + e.getMessage());
        }
        // Reached only after one of the caught failures.
        return false;
    }
}
