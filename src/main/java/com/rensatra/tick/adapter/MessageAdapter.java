/*
 * Shows a list of text messages as coloured rows in an Android list view. A caller hands a full
 * list to setMessages, which copies it into the adapter's own list and asks the view to refresh;
 * the list view then calls getCount and getView for each visible row. getView reuses recycled rows
 * through a holder stored in the row's tag, builds the row text from the message's getMessage()
 * and getDetail(), and picks a background and text colour pair from getType(). Any type without
 * its own pair gets white background and black text.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.model.DisplayMessage;
import com.rensatra.tick.holder.MessageHolder;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    /**
     * Owned by the adapter: setMessages copies into it, so later changes to the caller's list do
     * not reach the screen until setMessages is called again.
     */
    private ArrayList<DisplayMessage> messages = new ArrayList<DisplayMessage>();
    private LayoutInflater inflater = null;
    private Context context;

    public MessageAdapter(Context context) {
        this.context = context;
        // The inflater is looked up once here and reused by every getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clearing and refilling before notifyDataSetChanged() keeps getCount and getView reading the
     * new contents on the next redraw. An empty list gives zero rows; a null argument makes addAll
     * throw after the old rows are already cleared.
     */
    public synchronized void setMessages(ArrayList<DisplayMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    //  Return the count of the object in the adapter
    public int getCount() {
        return messages.size();
    }

    //  Return the item in that particular position
    public Object getItem(int position) {
        // position must be in 0 to getCount() - 1, or ArrayList.get throws.
        return messages.get(position);
    }

    //  Return the item id
    public long getItemId(int position) {
        // The id is just the row index, so after setMessages the same id can name a different
        // message.
        return position;
    }

    //  Return the views
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        MessageHolder holder;
        // A null convertView means the list view has no row to recycle, so a new row is inflated
        // and its TextView lookup is done once and cached in a holder.
        if (convertView == null) {
            holder = new MessageHolder();
            // The row comes from message_cell with no parent; that layout must contain txtMessage
            // or messageText stays null and setText below throws.
            vi = inflater.inflate(R.layout.message_cell, null);

            holder.messageText = (TextView) vi.findViewById(R.id.txtMessage);

            // Storing the holder in the tag lets a recycled row skip findViewById on later calls.
            vi.setTag(holder);
        } else {
            // A recycled row already carries the holder set above, so its tag can be cast straight
            // back.
            holder = (MessageHolder) vi.getTag();
        }

        System.out.println("rows to print: " + messages);

        // The message is read by position from the adapter's own copy, not from the list the
        // caller passed in.
        DisplayMessage message = messages.get(position);
        // A non-empty header is put in front of the text with a leading space and " - ". For
        // example, header "Order" and text "Filled" give " Order - Filled". getMessage() must not
        // return null.
        if(message.getMessage().length() > 0)
            holder.messageText.setText(" " + message.getMessage() + " - " + message.getDetail());
        else
            holder.messageText.setText(message.getDetail());
        // Colour the row by message type
        if(message.getType().equalsIgnoreCase("WELCOME"))
        {
            // Each branch compares getType() with a fixed word ignoring case, so "welcome" and
            // "WELCOME" pick the same pair; getType() must not be null.
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.WELCOME_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.WELCOME_foreground));
        }
        else if(message.getType().equalsIgnoreCase("BOUGHTOE"))
        {
            // Both the background and the text colour come from colour resources named after the
            // type, so changing a type's look means editing those two resources.
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.BOUGHTOE_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.BOUGHTOE_foreground));
        }
        else if(message.getType().equalsIgnoreCase("SOLDOE"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.SOLDOE_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.SOLDOE_foreground));
        }
        else if(message.getType().equalsIgnoreCase("BUYCP"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.BUYCP_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.BUYCP_foreground));
        }
        else if(message.getType().equalsIgnoreCase("SELCP"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.SELCP_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.SELCP_foreground));
        }
        else if(message.getType().equalsIgnoreCase("BUYP"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.BUYP_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.BUYP_foreground));
        }
        else if(message.getType().equalsIgnoreCase("SELL"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.SELL_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.SELL_foreground));
        }
        else if(message.getType().equalsIgnoreCase("BUYC"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.BUYC_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.BUYC_foreground));
        }
        else if(message.getType().equalsIgnoreCase("SELC"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.SELC_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.SELC_foreground));
        }
        else if(message.getType().equalsIgnoreCase("BUYQ"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.BUYQ_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.BUYQ_foreground));
        }
        else if(message.getType().equalsIgnoreCase("SELLQ"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.SELLQ_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.SELLQ_foreground));
        }
        else if(message.getType().equalsIgnoreCase("EIL"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.EIL_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.EIL_foreground));
        }
        else if(message.getType().equalsIgnoreCase("OS"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.OS_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.OS_foreground));
        }
        else if(message.getType().equalsIgnoreCase("OSTM"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.OSTM_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.OSTM_foreground));
        }
        else if(message.getType().equalsIgnoreCase("MST"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.MST_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.MST_foreground));
        }
        else if(message.getType().equalsIgnoreCase("REJECTED"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.REJECTED_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.REJECTED_foreground));
        }
        else if(message.getType().equalsIgnoreCase("PNOR"))
        {
            // Each test is whole-string equality, not a prefix test, so "PNOR" never matches the
            // "NOR" branch and the order of these branches does not change the result.
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.PNOR_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.PNOR_foreground));
        }
        else if(message.getType().equalsIgnoreCase("NOR"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.NOR_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.NOR_foreground));
        }
        else if(message.getType().equalsIgnoreCase("FIL"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.FIL_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.FIL_foreground));
        }
        else if(message.getType().equalsIgnoreCase("CXLREJ"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.CXLREJ_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.CXLREJ_foreground));
        }
        else if(message.getType().equalsIgnoreCase("REJ"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.REJ_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.REJ_foreground));
        }
        else if(message.getType().equalsIgnoreCase("PCHG"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.PCHG_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.PCHG_foreground));
        }
        else if(message.getType().equalsIgnoreCase("CHG"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.CHG_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.CHG_foreground));
        }
        else if(message.getType().equalsIgnoreCase("PCXL"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.PCXL_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.PCXL_foreground));
        }
        else if(message.getType().equalsIgnoreCase("CXL"))
        {
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.CXL_background));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.CXL_foreground));
        }
        else
        {
            // Every branch, this fallback included, sets both colours, so a recycled row never
            // keeps the colours of the message it showed before.
            holder.messageText.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.messageText.setTextColor(context.getResources().getColor(R.color.black));
        }

        // The same view object that was recycled or inflated is returned, now filled for this
        // position.
        return vi;
    }
}
