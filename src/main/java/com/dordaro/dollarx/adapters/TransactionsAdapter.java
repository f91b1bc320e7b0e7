/*
 * Lists Transaction objects as cards in a RecyclerView, each with a header of id and date, the
 * dollar and real amounts, and a status text colored by its value. Tapping a card opens
 * TransactionActivity for that transaction through the hosting activity, so the result comes back
 * to that activity.
 */
package com.dordaro.dollarx.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.TransactionActivity;
import com.dordaro.dollarx.classes.Transaction;

import java.util.List;
import java.util.Locale;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder>{

    /**
     * Held by reference, not copied; item count and binding both read it directly.
     */
    private List<Transaction> transactions;
    private Activity activity;

    public TransactionsAdapter(Activity activity, List<Transaction> ts){
        this.activity = activity;
        transactions = ts;
    }

    @Override
    public TransactionsAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for layout params.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_transaction, viewGroup, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransactionsAdapter.TransactionViewHolder transactionViewHolder, int i) {
        // For id 12 this gives "Transferência #12 - " followed by the day in dd/MM/yyyy form from
        // Transaction.getDate.
        String id = "Transferência #" + transactions.get(i).getId() + " - " + transactions.get(i).getDate();
        transactionViewHolder.cardId.setText(id);

        // Two decimals in the device locale: 1234.5 shows as US$ 1234.50 in an English locale and
        // US$ 1234,50 in a Portuguese one.
        String dollar = "US$ " + String.format(Locale.getDefault(), "%.2f", transactions.get(i).getSentValueDollar());
        transactionViewHolder.toSendDollar.setText(dollar);

        String real = "R$ " + String.format(Locale.getDefault(), "%.2f", transactions.get(i).getSentValueReal());
        transactionViewHolder.toReceiveReais.setText(real);
        transactionViewHolder.dollarxStatus.setText(transactions.get(i).getDollarxStatus());

        // An exact, case-sensitive match on either spelling; any other status text gets the
        // default color.
        if(transactions.get(i).getDollarxStatus().equals("Concluído") || transactions.get(i).getDollarxStatus().equals("Concluída")){
            transactionViewHolder.dollarxStatus.setTextColor(Color.parseColor("#28B861"));
        } else {
            // a recycled row may still have the green of a concluded transfer
            transactionViewHolder.dollarxStatus.setTextColor(transactionViewHolder.toSendDollar.getTextColors());
        }
        // Each bind replaces the previous listener with one that captures the bound index i.
        transactionViewHolder.card.setOnClickListener(v -> {
            // Intenção para abrir a página de resumo da transferência daquela transação
            Intent intent = new Intent(activity, TransactionActivity.class);
            // Transaction is Serializable, so the whole object travels in the extra.
            intent.putExtra("transaction", transactions.get(i));
            // Started from the activity, so that activity's onActivityResult receives this request
            // code.
            activity.startActivityForResult(intent, 54);
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Static, so a holder keeps no reference to the adapter; the view lookups run once per row
     * view and are reused on every bind.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder{
        CardView card;
        TextView cardId, toSendDollar, dollarxStatus, toReceiveReais;

        TransactionViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            cardId = itemView.findViewById(R.id.card_id);
            toSendDollar = itemView.findViewById(R.id.to_send_dollar);
            dollarxStatus = itemView.findViewById(R.id.dollarx_status);
            toReceiveReais = itemView.findViewById(R.id.to_receive_reais);
        }
    }
}
