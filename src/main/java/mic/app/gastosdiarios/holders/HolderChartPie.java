/*
 * Finds the views of the pie chart card once by id: its titles, a message, an empty-state layout
 * and the MPAndroidChart PieChart.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.mikephil.charting.charts.PieChart;

import mic.app.gastosdiarios.R;

public class HolderChartPie extends HolderManager {
    public final CardView cardView;
    public final TextView textTitle, textSubTitle, textMessage;
    public final View layoutEmpty;
    public final PieChart chartView;

    public HolderChartPie(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        textTitle = itemView.findViewById(R.id.textTitle);
        textSubTitle = itemView.findViewById(R.id.textSubTitle);
        textMessage = itemView.findViewById(R.id.textMessage);
        layoutEmpty = itemView.findViewById(R.id.layoutEmpty);
        // findViewById is generic, so this assignment casts to PieChart. The chartView id must
        // belong to a PieChart, or the constructor throws ClassCastException.
        chartView = itemView.findViewById(R.id.chartView);
    }
}
