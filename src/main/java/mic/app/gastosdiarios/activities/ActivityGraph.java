/*
 * Draws the last report as horizontal bars in a scrolling view. onCreate reads the title and
 * report kind from the preferences, then copies the parallel static lists of
 * FragmentReportByCategory or FragmentReportByDate into GraphView one row at a time. GraphView
 * keeps the rows in four parallel lists; onMeasure adds up the row heights so the ScrollView can
 * scroll, and onDraw scales every bar against the largest absolute value. Back, from the toolbar
 * or the key, always goes through onBackPressed so the slide-out animation plays.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Bar graph of the last report built: by date (income and/or expense per period) or by category
 * (amount per category). The report fragment stores the title and the kind in the preferences
 * report_title_graph and report_type_graph, and leaves the values in its static lists.
 */
public class ActivityGraph extends AppCompatActivity {

    /**
     * Bar colours: income rows use the first, expense rows the second.
     */
    private static final int COLOR_INCOME = 0xFF43A047;
    private static final int COLOR_EXPENSE = 0xFFE53935;
    // Types of FragmentReportByDate (report_date_type)
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;

    /**
     * Toolbar navigation behaves exactly like the back key.
     */
    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must run after super.onBackPressed so the right_in/right_out transition replaces the
        // default one for this finish.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        View contentView = findViewById(android.R.id.content);
        Theme theme = new Theme(this, contentView);
        theme.setLayoutMain(R.id.layoutMain);
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The report fragment writes these preferences before this activity starts; missing keys
        // give an empty title and the date branch.
        SharedPreferences preferences = new Function(this).getSharedPreferences();
        TextView textTitle = theme.setTextView(R.id.textTitle);
        textTitle.setText(preferences.getString("report_title_graph", ""));

        GraphView graphView = new GraphView(this, theme.getTextColor());
        if (preferences.getString("report_type_graph", "").equals("reports_by_category")) {
            // report_category_type 0 draws income bars; any other value, including the default 1,
            // draws expense bars.
            int color = preferences.getInt("report_category_type", 1) == 0 ? COLOR_INCOME : COLOR_EXPENSE;
            List<String> categories = FragmentReportByCategory.getListCategories();
            List<String> labels = FragmentReportByCategory.getListLabels();
            List<Double> amounts = FragmentReportByCategory.getListAmounts();
            // The categories, labels and amounts lists are read at the same index, so they must be
            // the same length; labels hold the already formatted amount texts.
            for (int i = 0; i < categories.size(); i++) {
                graphView.addRow(categories.get(i), new double[]{amounts.get(i)},
                        new String[]{labels.get(i)}, new int[]{color});
            }
        } else {
            Currency currency = new Currency(this);
            // With the default 0, or any type other than the two simple ones, each period gets two
            // bars, income then expense.
            int type = preferences.getInt("report_date_type", 0);
            List<String> labels = FragmentReportByDate.getListLabels();
            List<Double> incomes = FragmentReportByDate.getListIncomes();
            List<Double> expenses = FragmentReportByDate.getListExpenses();
            for (int i = 0; i < labels.size(); i++) {
                double income = incomes.get(i);
                double expense = expenses.get(i);
                // Simple reports store the one amount in both lists.
                if (type == INCOME_SIMPLE) {
                    graphView.addRow(labels.get(i), new double[]{income},
                            new String[]{currency.format(income)}, new int[]{COLOR_INCOME});
                } else if (type == EXPENSE_SIMPLE) {
                    graphView.addRow(labels.get(i), new double[]{expense},
                            new String[]{currency.format(expense)}, new int[]{COLOR_EXPENSE});
                } else {
                    // Combined rows carry two values, so getRowHeight gives them room for two
                    // bars.
                    graphView.addRow(labels.get(i), new double[]{income, expense},
                            new String[]{currency.format(income), currency.format(expense)},
                            new int[]{COLOR_INCOME, COLOR_EXPENSE});
                }
            }
        }

        ScrollView scrollGraph = findViewById(R.id.scrollGraph);
        // GraphView measures its own height from its rows, which is what lets the ScrollView
        // scroll it.
        scrollGraph.addView(graphView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through onBackPressed so the same animation is used as for the
        // toolbar button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Horizontal bars, one row per label with one bar per value, each as long as its share of
     * the largest value and followed by its text.
     */
    @SuppressLint("ViewConstructor")
    static class GraphView extends View {
        /**
         * Parallel lists, one entry per row: label, bar values, bar texts and bar colours at the
         * same index.
         */
        private final List<String> labels = new ArrayList<>();
        private final List<double[]> values = new ArrayList<>();
        private final List<String[]> texts = new ArrayList<>();
        private final List<int[]> colors = new ArrayList<>();
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float padding, barHeight, lineHeight;

        GraphView(Context context, int textColor) {
            super(context);
            padding = dp(16);
            barHeight = dp(18);
            lineHeight = dp(22);
            textPaint.setColor(textColor);
            // Text size is given in sp, so it follows the user's font scale.
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        }

        /**
         * The three arrays of a row must have the same length; the values array decides how many
         * bars the row draws.
         */
        void addRow(String label, double[] rowValues, String[] rowTexts, int[] rowColors) {
            labels.add(label);
            values.add(rowValues);
            texts.add(rowTexts);
            colors.add(rowColors);
        }

        private float dp(int value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        private float getRowHeight(int row) {
            // Label line, then one bar plus 4 dp gap per value, then 8 dp after the row; at
            // density 1 a two-value row is 22 + 2 × (18 + 4) + 8 = 74 px.
            return lineHeight + values.get(row).length * (barHeight + dp(4)) + dp(8);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is the top and bottom padding plus every row's height; the width is taken
            // from the spec as is.
            float height = 2 * padding;
            for (int row = 0; row < labels.size(); row++) {
                height += getRowHeight(row);
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Bars are scaled against the largest absolute value of all rows, so negative values
            // draw as positive lengths.
            double max = 0;
            for (double[] rowValues : values) {
                for (double value : rowValues) {
                    max = Math.max(max, Math.abs(value));
                }
            }
            if (max == 0) {
                // With no rows or only zeros, max becomes 1 to avoid dividing by zero, and every
                // bar has length 0.
                max = 1;
            }
            // The right part of the width is kept for the amount texts.
            float maxBar = getWidth() - 2 * padding - dp(120);
            float y = padding;
            for (int row = 0; row < labels.size(); row++) {
                // The label's baseline sits 6 dp above the bottom of its 22 dp line.
                canvas.drawText(labels.get(row), padding, y + lineHeight - dp(6), textPaint);
                float top = y + lineHeight;
                for (int i = 0; i < values.get(row).length; i++) {
                    // Bar length is the value's share of max times the room left; for example 50
                    // of a max of 200 with 500 px of room gives 125 px.
                    float length = (float) (Math.abs(values.get(row)[i]) / max) * maxBar;
                    barPaint.setColor(colors.get(row)[i]);
                    canvas.drawRect(padding, top, padding + length, top + barHeight, barPaint);
                    // The amount text starts 8 dp after the end of its bar, in the width kept free
                    // on the right.
                    canvas.drawText(texts.get(row)[i], padding + length + dp(8), top + barHeight - dp(4), textPaint);
                    top += barHeight + dp(4);
                }
                // Advancing by the same getRowHeight used in onMeasure keeps the drawing inside
                // the measured height.
                y += getRowHeight(row);
            }
        }
    }
}
