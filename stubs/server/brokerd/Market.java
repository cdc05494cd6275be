// Replacement of the broker's server (see BrokerServer.java): one scrip's market, its order book
// matched by price and time, its trades and the quote computed from them.
package brokerd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Market {
    final String symbol;
    final String market;
    final String name;
    final String sector;
    final String exchange;
    final double reference;
    final List<Order> bids = new ArrayList<>();
    final List<Order> asks = new ArrayList<>();
    final List<Order> stops = new ArrayList<>();
    double last;
    double high;
    double low;
    long volume;
    double turnover;
    long tradeCount;
    long lastTradeTime;

    Market(String market, String symbol, String name, String sector, String exchange, double reference) {
        this.market = market;
        this.symbol = symbol;
        this.name = name;
        this.sector = sector;
        this.exchange = exchange;
        this.reference = reference;
        this.last = reference;
    }

    String key() {
        return symbol + ":" + market;
    }

    double change() {
        return volume == 0 ? 0 : last - reference;
    }

    double lowerCap() {
        return round(reference * 0.9);
    }

    double upperCap() {
        return round(reference * 1.1);
    }

    /** Best price first, then the earlier order. */
    void sortBook() {
        bids.sort(Comparator.comparingDouble((Order o) -> -o.price).thenComparingLong(o -> o.sequence));
        asks.sort(Comparator.comparingDouble((Order o) -> o.price).thenComparingLong(o -> o.sequence));
    }

    /** How much of the order the opposite side could fill now. */
    long available(Order order) {
        long total = 0;
        for (Order resting : order.buy ? asks : bids) {
            if (!order.market && (order.buy ? resting.price > order.price : resting.price < order.price))
                break;
            if (resting.owner == null || !resting.owner.equals(order.owner))
                total += resting.remaining;
        }
        return total;
    }

    /**
     * Matches the order against the opposite side at the resting orders' prices and returns the
     * trades. What is left of a limit order rests in the book; a market order's rest lapses.
     */
    List<Trade> match(Order order, long time) {
        List<Trade> trades = new ArrayList<>();
        List<Order> opposite = order.buy ? asks : bids;
        for (int i = 0; i < opposite.size() && order.remaining > 0; ) {
            Order resting = opposite.get(i);
            if (!order.market && (order.buy ? resting.price > order.price : resting.price < order.price))
                break;
            if (resting.owner != null && resting.owner.equals(order.owner)) {
                i++;
                continue;
            }
            long quantity = Math.min(order.remaining, resting.remaining);
            Trade trade = new Trade(order.buy ? order : resting, order.buy ? resting : order, this, resting.price, quantity, time);
            order.fill(quantity, resting.price);
            resting.fill(quantity, resting.price);
            record(trade);
            trades.add(trade);
            if (resting.remaining == 0)
                opposite.remove(i);
        }
        if (order.remaining > 0 && !order.market) {
            (order.buy ? bids : asks).add(order);
            sortBook();
        }
        return trades;
    }

    void record(Trade trade) {
        last = trade.price;
        high = volume == 0 ? trade.price : Math.max(high, trade.price);
        low = volume == 0 ? trade.price : Math.min(low, trade.price);
        volume += trade.quantity;
        turnover += trade.price * trade.quantity;
        tradeCount++;
        lastTradeTime = trade.time;
    }

    double bestBid() {
        return bids.isEmpty() ? 0 : bids.get(0).price;
    }

    double bestAsk() {
        return asks.isEmpty() ? 0 : asks.get(0).price;
    }

    long volumeAt(List<Order> side, double price) {
        long total = 0;
        for (Order order : side)
            if (order.price == price)
                total += order.remaining;
        return total;
    }

    /** The Home and Watches feed record: twenty ';' fields. */
    String feedRecord() {
        double change = change();
        return symbol + ";" + market + ";" + lastTradeTime + ";" + num(last) + ";" + num(reference) + ";" + volume + ";" + symbol + ";"
                + exchange + ";" + num(volume == 0 ? reference : high) + ";OPEN;" + num(volume == 0 ? reference : low) + ";EQ;"
                + num(bestBid()) + ";" + num(bestAsk()) + ";" + num(reference) + ";" + volumeAt(bids, bestBid()) + ";"
                + volumeAt(asks, bestAsk()) + ";" + tradeCount + ";" + num(change) + ";" + num(change / reference * 100);
    }

    /** The order screen's singlefeed string: fourteen ';' fields and the market status. */
    String singleFeed(String status) {
        long bidQuantity = 0, askQuantity = 0;
        for (Order order : bids)
            bidQuantity += order.remaining;
        for (Order order : asks)
            askQuantity += order.remaining;
        return key() + ";" + volume + ";" + num(volume == 0 ? 0 : turnover / volume) + ";" + tradeCount + ";" + num(turnover) + ";"
                + num(bestBid()) + ";NOR;" + num(last) + ";" + volumeAt(asks, bestAsk()) + ";" + num(bestAsk()) + ";" + num(change()) + ";"
                + volumeAt(bids, bestBid()) + ";" + bidQuantity + ";" + askQuantity + ";MKTSTATUS" + status;
    }

    /** Up to ten orders a side: price,volume,order number,flag; "-" for an empty side. */
    String mboChunk() {
        return "MBO-FEED*" + symbol + ";" + market + ";" + name + ";" + mboSide(bids) + ";" + mboSide(asks) + "|";
    }

    private static String mboSide(List<Order> side) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < side.size() && i < 10; i++) {
            Order order = side.get(i);
            text.append(i > 0 ? "$" : "").append(num(order.price)).append(",").append(order.remaining).append(",")
                    .append(order.number).append(",").append(order.owner == null ? "M" : "C");
        }
        return text.length() == 0 ? "-" : text.toString();
    }

    /** Up to ten price levels a side: orders,volume,price; "-" for an empty side. */
    String mbpChunk() {
        return "MBP-FEED*" + symbol + ";" + market + ";" + name + ";" + mbpSide(bids) + ";" + mbpSide(asks) + "|";
    }

    private static String mbpSide(List<Order> side) {
        StringBuilder text = new StringBuilder();
        int levels = 0;
        for (int i = 0; i < side.size() && levels < 10; levels++) {
            double price = side.get(i).price;
            long orders = 0, volume = 0;
            for (; i < side.size() && side.get(i).price == price; i++) {
                orders++;
                volume += side.get(i).remaining;
            }
            text.append(levels > 0 ? "$" : "").append(orders).append(",").append(volume).append(",").append(num(price));
        }
        return text.length() == 0 ? "-" : text.toString();
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String num(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** One order: a client's, or a resting order of the house (owner null). */
    static class Order {
        final String owner;
        final String account;
        final String number;
        final long sequence;
        final boolean buy;
        final boolean market;
        final String type;
        final long quantity;
        final double price;
        final double trigger;
        long remaining;
        double filledValue;
        String status = "Open";
        String time;
        String marketKey;

        Order(String owner, String account, String number, long sequence, boolean buy, boolean market, String type, long quantity,
              double price, double trigger) {
            this.owner = owner;
            this.account = account;
            this.number = number;
            this.sequence = sequence;
            this.buy = buy;
            this.market = market;
            this.type = type;
            this.quantity = quantity;
            this.price = price;
            this.trigger = trigger;
            this.remaining = quantity;
        }

        void fill(long filled, double at) {
            remaining -= filled;
            filledValue += filled * at;
            status = remaining == 0 ? "Filled" : "Partly filled";
        }

        String side() {
            return buy ? "Buy" : "Sell";
        }

        /** In the book, or waiting for its trigger, with volume left. */
        boolean isOpen() {
            return remaining > 0 && (status.equals("Open") || status.equals("Partly filled") || status.equals("Waiting"));
        }
    }

    /** One trade between a buy and a sell order. */
    static class Trade {
        final Order buy;
        final Order sell;
        final Market market;
        final double price;
        final long quantity;
        final long time;

        Trade(Order buy, Order sell, Market market, double price, long quantity, long time) {
            this.buy = buy;
            this.sell = sell;
            this.market = market;
            this.price = price;
            this.quantity = quantity;
            this.time = time;
        }
    }
}
