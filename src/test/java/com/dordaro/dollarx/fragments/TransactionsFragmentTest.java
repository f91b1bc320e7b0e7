/*
 * Checks the transactions tab of MainActivity and its TransactionsAdapter. The list tests build a
 * transaction through a base-class helper, then read the card text and check which detail activity
 * a tap opens. The recycling test drives the adapter directly on one ViewHolder. It binds a
 * concluded row and then a pending row, so a status colour left over from the first bind would be
 * caught. The last two tests cover failures: a late error answer arriving after the tab was left,
 * and a session hash the backend does not accept. Each must end in the right error toast.
 */
package com.dordaro.dollarx.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;
import com.dordaro.dollarx.activities.MainActivity;
import com.dordaro.dollarx.activities.TransactionActivity;
import com.dordaro.dollarx.adapters.TransactionsAdapter;
import com.dordaro.dollarx.classes.Transaction;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class TransactionsFragmentTest extends AppTest {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTransactionCardsThatOpenTheirDetail() throws Exception {
        // The amount is given as cents, so "1205" is US$ 12.05. At 5.25 BRL per dollar that is
        // 63.2625, shown as R$ 63.26.
        MainActivity main = transactionsList("1205");
        String made = (String) backend.transactionsOf(EMAIL).get(0).get("created_at");
        // created_at arrives as "yyyy-MM-dd HH:mm:ss". Replacing the space with 'T' makes it ISO
        // text that LocalDateTime.parse accepts, and the card shows only the day/month/year part.
        assertEquals("Transferência #1 - " + LocalDateTime.parse(made.replace(' ', 'T')).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                text(main, R.id.card_id));
        assertEquals("US$ 12.05", text(main, R.id.to_send_dollar));
        assertEquals("R$ 63.26", text(main, R.id.to_receive_reais));
        assertEquals("Aguardando Pagamento", text(main, R.id.dollarx_status));

        main.findViewById(R.id.card).performClick();
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(54, opened.requestCode);
        assertEquals(TransactionActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The first transaction the backend stores gets id 1, and the detail receives it as a
        // Serializable extra.
        assertEquals(1, ((Transaction) opened.intent.getSerializableExtra("transaction")).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledRowLosesTheConcludedGreen() throws Exception {
        MainActivity main = transactionsList("1205");
        Transaction concluded = new Transaction(), pending = new Transaction();
        // Both transactions need dollar and real values and a date, because binding a row formats
        // all of them.
        for (Transaction t : new Transaction[]{concluded, pending}) { t.setSentValueDollar(1.0); t.setSentValueReal(5.0); t.setDate(); }
        concluded.setDollarxStatus("Concluído");
        pending.setDollarxStatus("Aguardando Pagamento");
        RecyclerView.Adapter adapter = new TransactionsAdapter(main, Arrays.asList(concluded, pending));
        // The list's own RecyclerView is the parent, so the row inflates with real layout params.
        // View type 0 is the only type used here.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(main.findViewById(R.id.recyclerview), 0);
        // The colour before any bind is the layout default, which the pending row must return to.
        int plain = row.itemView.<TextView>findViewById(R.id.dollarx_status).getCurrentTextColor();
        adapter.onBindViewHolder(row, 0);
        assertEquals(Color.parseColor("#28B861"), row.itemView.<TextView>findViewById(R.id.dollarx_status).getCurrentTextColor());
        adapter.onBindViewHolder(row, 1);
        // The same holder is rebound, as on scrolling. If the status colour were set only in the
        // concluded branch, the green would survive here.
        assertEquals(plain, row.itemView.<TextView>findViewById(R.id.dollarx_status).getCurrentTextColor());
    }

    @Test
    public void answerAfterLeavingTheListIsHarmless() throws Exception {
        signedIn();
        // Armed before the main screen opens, so the first list fetch is the answer held on the
        // latch. It is released after switching to More.
        CountDownLatch answer = backendFails(503);
        MainActivity main = mainScreen();
        tab(main, R.id.action_more);
        answer.countDown();
        waitForToast(string(R.string.server_err));
    }

    @Test
    public void badSessionShowsFetchError() throws Exception {
        signedIn();
        // Any hash other than the backend's current one makes the transactions request come back
        // as an invalid session.
        context().getSharedPreferences("LoginData", Context.MODE_PRIVATE).edit().putString("hash", "other").commit();
        mainScreen();
        waitForToast(string(R.string.transactions_fetch_err));
    }
}
