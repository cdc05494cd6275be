// Replacement of the broker's server (see BrokerServer.java): its state and every request the app
// sends. State lives in memory, seeded from stubs/seed.txt; each answer is computed from it.
package brokerd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each app request from the in-memory maps that the constructor fills. handle first serves
 * the requests that need no session, then looks up SESSION_ID; it answers ENDUP for an unknown or
 * ended session, and logout for a logged-out one except on LogOut. Orders are checked, stored in
 * orders and matched through Market.match in execute, whose fills go to trades and, as FIL
 * messages, to every live session of each owning user; triggerStops then moves reached stop-loss
 * and MIT orders into the book. Messages queue per session until pingPong drains them, and logs,
 * positions and exposure are recomputed from trades and open orders on each call. Each public
 * method is synchronized on the broker.
 */
public class Broker {
    static final String BASE = "http://tick.brokerd.example/pero/";
    private static final long PASS_CODE_LIFE = 30 * 60 * 1000;
    private static final String[] SWITCHES = {"ShortSell", "LBBuy", "LBSell", "PMEX", "FOK", "MIT", "MBOMBP", "CapitalAnalytics"};

    final Map<String, String> settings = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Market> markets = new LinkedHashMap<>();
    final List<String[]> contracts = new ArrayList<>();
    final Map<String, String[]> indices = new LinkedHashMap<>();
    final Map<String, double[]> indexRange = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Market.Order> orders = new ArrayList<>();
    final List<Market.Trade> trades = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String scripDataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    private long sequence;

    Broker(String seedFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "setting": settings.put(f[1], f[2]); break;
                case "user": users.put(f[1], new User(f)); break;
                case "account": accounts.put(f[1], new Account(f[1], f[2], Double.parseDouble(f[3]))); break;
                case "holding": accounts.get(f[1]).holdings.put(f[2], Long.parseLong(f[3])); break;
                case "scrip": addMarket(new Market(f[1], f[2], f[3], f[4], "KSE", Double.parseDouble(f[5]))); break;
                case "contract":
                    contracts.add(Arrays.copyOfRange(f, 1, 7));
                    addMarket(new Market("FUT", f[1], f[3], "PMEX", "PMEX", Double.parseDouble(f[7])));
                    break;
                case "index": indices.put(f[1], f[3].split(",")); indexRange.put(f[1], new double[]{Double.parseDouble(f[2]), 0, 0}); break;
                case "trade":
                    Market market = markets.get(f[1]);
                    Market.Order buy = new Market.Order(null, null, "0", ++sequence, true, false, "Limit", Long.parseLong(f[3]), Double.parseDouble(f[2]), 0);
                    market.record(new Market.Trade(buy, buy, market, buy.price, buy.quantity, now()));
                    break;
                default: throw new IllegalArgumentException("seed: " + line);
            }
        }
        for (String index : indices.keySet()) {
            double value = indexValue(index);
            indexRange.get(index)[1] = value;
            indexRange.get(index)[2] = value;
        }
    }

    /** Resting house orders five ticks deep on each side of the reference price. */
    private void addMarket(Market market) {
        markets.put(market.key(), market);
        for (int level = 1; level <= 5; level++) {
            market.bids.add(new Market.Order(null, null, "H" + (++sequence), sequence, true, false, "Limit", 500L * level,
                    Market.round(market.reference - 0.05 * level), 0));
            market.asks.add(new Market.Order(null, null, "H" + (++sequence), sequence, false, false, "Limit", 500L * level,
                    Market.round(market.reference + 0.05 * level), 0));
        }
        market.sortBook();
    }

    // ---- the calls a test may make ----

    /** Changes a switch of the settings (update, ShortSell, LBBuy, ..., SecondaryPassword, MarketStatus). */
    public synchronized void set(String name, String value) {
        settings.put(name, value);
    }

    /** Ends every session of the user, as the server does when a session expires. */
    public synchronized void endSessions(String userId) {
        for (Session session : sessions.values())
            if (session.user.id.equalsIgnoreCase(userId))
                session.ended = true;
    }

    /** Logs the user out: each of the user's sessions then answers "logout" to every request. */
    public synchronized void logout(String userId) {
        for (Session session : sessions.values())
            if (session.user.id.equalsIgnoreCase(userId) && !session.ended)
                session.loggedOut = true;
    }

    /** What the mail/SMS gateway would have sent the user last (a password or pass code). */
    public synchronized String lastSent(String userId) {
        return users.get(userId.toLowerCase(Locale.ROOT)).lastSent;
    }

    // ---- requests ----

    public synchronized String handle(String path, Map<String, String> p) {
        switch (path) {
            case "CheckSettingsServlet": return checkSettings();
            case "AndroidLoginServlet": return login(p.get("userid"), p.get("password"), false);
            case "ReloginServlet": return login(p.get("userid"), p.get("password"), true);
            case "ScripServlet": return scrips(p.get("ScripLoadDateTime"));
            case "PMEXContract": return contractList();
            case "ForgotPassword": return forgotPassword(p.get("UserID"), p.get("Email"));
            case "demoregisterservlet": return register(p.get("username"), p.get("email"), p.get("mobileno"));
            case "CapitalAnalyticsServlet": return analytics(p.get("userID"));
            case "analytics": return analyticsPage(p.get("user"));
            default:
        }
        Session session = sessions.get(p.getOrDefault("SESSION_ID", ""));
        if (session == null || session.ended)
            return "ENDUP";
        if (session.loggedOut && !path.equals("LogOut"))
            return "logout";
        switch (path) {
            case "GetAccount": return getAccounts(session, p.get("FromActivity"));
            case "pingPong": return ping(session);
            case "LogOut": session.ended = true; return "success";
            case "ValidateSecondaryPasswordOTServlet":
                return session.user.secondaryPassword.equals(p.get("SecondaryPassword")) ? "Valid" : "Invalid";
            case "SetNewSecondaryPasswordOTServlet":
                session.user.secondaryPassword = send(session.user, "secondary password", newSecret());
                return "true";
            case "ExStatsFeed": return indexStats();
            case "TopMoversServlet": return movers(p.getOrDefault("type", "VolumeLeaders"), Integer.parseInt(p.getOrDefault("count", "10")));
            case "feed": return feed(session, p.get("Type"), p.getOrDefault("Action", ""));
            case "singlefeed": return singleFeed(p.get("symbollist"));
            case "order": return order(session, p);
            case "CancelOrder": return cancel(session, p.get("orderno"), p.get("pin"));
            case "LogsServletAndroid": return logs(session, p.get("logname"), p.get("acc"), Integer.parseInt(p.get("pageNo")), Integer.parseInt(p.get("recordSize")));
            case "exposure": return exposure(session, p.get("account"));
            case "ChangePassword": return changePassword(session.user, p.get("currentpass"), p.get("changepass"));
            case "ChangePin": return changePin(session.user, p);
            case "CreatePin": return createPin(session.user, p);
            case "SecondaryPassword": return secondaryPassword(session.user, p);
            default: return "Error";
        }
    }

    private String checkSettings() {
        StringBuilder reply = new StringBuilder("Server|" + BASE + "|" + settings.get("update"));
        for (String name : SWITCHES)
            reply.append("|isAllow").append(name).append(settings.get(name));
        return reply.append("|isSecondaryPasswordOT").append(settings.get("SecondaryPassword")).toString();
    }

    /** A new session for the user; a relogin keeps the subscriptions of the session it replaces. */
    private String login(String userId, String password, boolean relogin) {
        User user = userId == null ? null : users.get(userId.toLowerCase(Locale.ROOT));
        int identifier = user == null || !user.password.equals(password) ? 6 : user.identifier();
        String sessionId = "";
        if (identifier == 0 || identifier == 3 || identifier == 4 || identifier == 9 || identifier == 10) {
            Session session = new Session(Long.toHexString(random.nextLong()), user);
            for (Session old : sessions.values()) {
                if (old.user == user) {
                    old.ended = true;
                    if (relogin) {
                        session.quotes = old.quotes;
                        session.mbo = old.mbo;
                        session.mbp = old.mbp;
                    }
                }
            }
            sessions.put(session.id, session);
            sessionId = session.id;
            if (identifier == 0)
                session.messages.add("WELCOME``Welcome " + user.name + "``" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        }
        StringBuilder json = new StringBuilder("{");
        json.append(pair("userID", user == null ? String.valueOf(userId) : user.id)).append(",");
        json.append(pair("userCode", user == null ? "" : "C" + user.id.toUpperCase(Locale.ROOT))).append(",");
        json.append(pair("identifier", String.valueOf(identifier))).append(",");
        json.append(pair("maxOrder", String.valueOf(user == null ? 1 : user.nextOrder))).append(",");
        json.append(pair("FeedSessionID", sessionId)).append(",");
        json.append(pair("checkPriceLimit", "Yes")).append(",");
        json.append(pair("account", user == null || user.accounts.isEmpty() ? "" : user.accounts.get(0))).append(",");
        json.append(pair("versionDetails", "5.0.2")).append(",");
        json.append(pair("positionTitles", "Collateral,Open Position")).append(",");
        json.append(pair("customErrorMessage", "")).append(",");
        json.append(pair("serverVersion", "1.0")).append(",");
        json.append(pair("customMessage", ""));
        return json.append("}").toString();
    }

    private String scrips(String loadDateTime) {
        if (loadDateTime != null && loadDateTime.compareTo(scripDataTime) >= 0 && loadDateTime.length() == scripDataTime.length())
            return "";
        StringBuilder json = new StringBuilder("[");
        List<Market> bySymbol = new ArrayList<>(markets.values());
        bySymbol.sort(Comparator.comparing(market -> market.symbol));
        for (Market market : bySymbol) {
            if (market.exchange.equals("PMEX"))
                continue;
            json.append(json.length() > 1 ? "," : "").append("{").append(pair("market", market.market)).append(",")
                    .append(pair("symbol", market.symbol)).append(",").append(pair("symbolName", market.name)).append(",")
                    .append(pair("sectorName", market.sector)).append("}");
        }
        return json.append("]").toString();
    }

    private String contractList() {
        StringBuilder reply = new StringBuilder();
        for (String[] contract : contracts)
            reply.append(String.join(";", contract)).append("|");
        return reply.toString();
    }

    private String getAccounts(Session session, String from) {
        StringBuilder json = new StringBuilder("[");
        for (String code : session.user.accounts) {
            Account account = accounts.get(code);
            json.append(json.length() > 1 ? "," : "");
            if ("SetPreferredAccount".equals(from))
                json.append("{").append(pair("account", code)).append(",").append(pair("name", account.name)).append("}");
            else
                json.append("[").append(quote(code)).append(",").append(quote(account.name)).append("]");
        }
        return json.append("]").toString();
    }

    private String ping(Session session) {
        String reply = String.join("<>", session.messages);
        session.messages.clear();
        return reply;
    }

    private String forgotPassword(String userId, String email) {
        User user = userId == null ? null : users.get(userId.toLowerCase(Locale.ROOT));
        if (user == null || !user.email.equalsIgnoreCase(email))
            return "Fail|Unable to send new password on your registered email address!";
        user.password = send(user, "password", newSecret());
        return "Success|Your new password has been sent to your registered email address!";
    }

    private String register(String userName, String email, String mobile) {
        if (userName == null || users.containsKey(userName.toLowerCase(Locale.ROOT)))
            return "user already exist";
        for (User user : users.values())
            if (user.email.equalsIgnoreCase(email))
                return "email already registered";
        String code = "DEMO" + (accounts.size() + 1);
        accounts.put(code, new Account(code, userName, 1000000));
        User user = new User(new String[]{"user", userName.toLowerCase(Locale.ROOT), "", "1234", "", email, mobile, "active", code, userName});
        user.demo = true;
        users.put(user.id, user);
        user.password = send(user, "password", newSecret());
        return "success;" + user.id + ";" + userName;
    }

    private String analytics(String userId) {
        if (userId == null || !users.containsKey(userId.toLowerCase(Locale.ROOT)))
            return "error|No analytics are available for this user.";
        return "success|" + BASE + "analytics?user=" + userId;
    }

    String analyticsPage(String userId) {
        User user = userId == null ? null : users.get(userId.toLowerCase(Locale.ROOT));
        if (user == null)
            return "<html><body>No analytics are available.</body></html>";
        StringBuilder page = new StringBuilder("<html><body><h1>Capital analytics: " + user.name + "</h1>");
        for (String code : user.accounts)
            page.append("<p>").append(code).append(": cash ").append(Market.num(accounts.get(code).cash)).append("</p>");
        return page.append("</body></html>").toString();
    }

    // ---- market data ----

    String status() {
        return settings.getOrDefault("MarketStatus", "Open");
    }

    private double indexValue(String index) {
        double last = 0, reference = 0;
        for (String member : indices.get(index)) {
            Market market = markets.get(member + ":REG");
            last += market.last;
            reference += market.reference;
        }
        return indexRange.get(index)[0] * last / reference;
    }

    private String indexStats() {
        StringBuilder reply = new StringBuilder();
        for (String index : indices.keySet()) {
            double value = indexValue(index), base = indexRange.get(index)[0];
            double[] range = indexRange.get(index);
            range[1] = Math.min(range[1], value);
            range[2] = Math.max(range[2], value);
            long volume = 0;
            double turnover = 0;
            for (String member : index.equals("ALLSHR") ? regularSymbols() : Arrays.asList(indices.get(index))) {
                volume += markets.get(member + ":REG").volume;
                turnover += markets.get(member + ":REG").turnover;
            }
            reply.append(reply.length() > 0 ? "$" : "").append(index).append("^").append(index).append(";").append(Market.num(value))
                    .append(";").append(Market.num(value - base)).append(";").append(Market.num(range[1] - base)).append(";")
                    .append(Market.num(range[1])).append(";").append(Market.num(range[2] - base)).append(";").append(Market.num(range[2]))
                    .append(";0;0;0;").append(volume).append(";").append(Market.num(turnover));
        }
        return reply.toString();
    }

    private List<String> regularSymbols() {
        List<String> symbols = new ArrayList<>();
        for (Market market : markets.values())
            if (market.market.equals("REG"))
                symbols.add(market.symbol);
        return symbols;
    }

    private String movers(String type, int count) {
        List<Market> list = new ArrayList<>();
        for (Market market : markets.values())
            if (market.market.equals("REG"))
                list.add(market);
        Comparator<Market> order;
        if (type.equalsIgnoreCase("TopGainers")) {
            list.removeIf(m -> m.change() <= 0);
            order = Comparator.comparingDouble(m -> -m.change() / m.reference);
        } else if (type.equalsIgnoreCase("TopLosers")) {
            list.removeIf(m -> m.change() >= 0);
            order = Comparator.comparingDouble(m -> m.change() / m.reference);
        } else {
            order = Comparator.comparingLong(m -> -m.volume);
        }
        list.sort(order.thenComparing(m -> m.symbol));
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < list.size() && i < count; i++) {
            Market m = list.get(i);
            reply.append(m.symbol).append(";").append(Market.num(m.last)).append(";").append(Market.num(m.volume == 0 ? m.reference : m.low))
                    .append(";").append(m.volume).append(";").append(Math.round(m.turnover)).append("|");
        }
        return reply.toString();
    }

    private String feed(Session session, String type, String action) {
        if ("Subscribe".equals(type)) {
            String[] parts = action.split("\\|", 2);
            List<String> keys = new ArrayList<>();
            if (parts.length == 2)
                for (String key : parts[1].split(";"))
                    if (markets.containsKey(key))
                        keys.add(key);
            // The app sends its subscribes from concurrent tasks, so an older, shorter list can
            // arrive last: quote subscriptions add up (extra quotes are harmless to the app).
            if (parts[0].equals("MKT-FEED")) {
                for (String key : keys)
                    if (!session.quotes.contains(key))
                        session.quotes.add(key);
            } else if (parts[0].equals("MBO-FEED"))
                session.mbo = keys.isEmpty() ? null : keys.get(0);
            else if (parts[0].equals("MBP-FEED"))
                session.mbp = keys.isEmpty() ? null : keys.get(0);
            return "OK%" + status();
        }
        StringBuilder reply = new StringBuilder();
        for (String key : session.quotes)
            reply.append(reply.length() == 0 ? "MKT-FEED*" : "||").append(markets.get(key).feedRecord());
        if (reply.length() == 0 && session.mbo == null && session.mbp == null)
            return "";
        reply.append("%").append(status()).append("%");
        if (session.mbo != null)
            reply.append(markets.get(session.mbo).mboChunk()).append("%");
        if (session.mbp != null)
            reply.append(markets.get(session.mbp).mbpChunk()).append("%");
        return reply.toString();
    }

    private String singleFeed(String symbolList) {
        Market market = markets.get(symbolList == null ? "" : symbolList.replace("|", ""));
        if (market == null)
            return "{" + pair("feedString", symbolList + ";0;0;0;0;0;;0;0;0;0;0;0;0;MKTSTATUS" + status()) + "," + pair("capObject", "{}") + "}";
        String caps = "{" + pair("lowerLocked", Market.num(market.lowerCap())) + "," + pair("upperCapped", Market.num(market.upperCap())) + "}";
        return "{" + pair("feedString", market.singleFeed(status())) + "," + pair("capObject", caps) + "}";
    }

    // ---- orders ----

    private String order(Session session, Map<String, String> p) {
        User user = session.user;
        String number = p.getOrDefault("orderno", "");
        String side = p.getOrDefault("buysell", "");
        boolean buy = side.equals("BUY");
        String type = p.getOrDefault("order", "Limit");
        String marketName = p.getOrDefault("market", "");
        Market market = markets.get(p.getOrDefault("scrip", "") + ":" + (marketName.equals("LB") ? "REG" : marketName));
        String reason = null;
        long volume = 0;
        double price = 0, limit = 0;
        try {
            volume = Long.parseLong(p.getOrDefault("volume", ""));
            price = Double.parseDouble(p.getOrDefault("price", "0"));
            limit = p.getOrDefault("limitprice", "").isEmpty() ? 0 : Double.parseDouble(p.get("limitprice"));
        } catch (NumberFormatException e) {
            reason = "Invalid volume or price";
        }
        if (reason != null) {
            // already set
        } else if (!user.accounts.contains(p.getOrDefault("account", "")))
            reason = "Invalid account";
        else if (!user.pin.equals(p.get("pin")))
            reason = "Invalid PIN";
        else if (!status().equals("Open"))
            return "Market is closed";
        else if (market == null)
            reason = "Invalid scrip";
        else if (volume <= 0)
            reason = "Invalid volume";
        else if (!(side.equals("BUY") || side.equals("SEL") || side.equals("SHS")))
            reason = "Invalid side";
        else if (!type.equals("mktorder") && (price < market.lowerCap() || price > market.upperCap()))
            reason = "Price is out of range";
        else if (type.equals("StopLoss") && (limit < market.lowerCap() || limit > market.upperCap()))
            reason = "Limit price is out of range";
        String text = (buy ? "BUY " : "SELL ") + volume + " " + p.get("scrip") + (type.equals("mktorder") ? " at market" : " @ " + Market.num(price));
        if (reason != null) {
            session.messages.add("REJ``Order " + number + " rejected: " + reason + "``" + text);
            return reason;
        }
        user.nextOrder = Math.max(user.nextOrder, parseLong(number) + 1);
        boolean marketOrder = type.equals("mktorder");
        Market.Order order = new Market.Order(user.id, p.get("account"), number, ++sequence, buy, marketOrder, type, volume,
                type.equals("StopLoss") ? limit : price, type.equals("StopLoss") || type.equals("MIT") ? price : 0);
        order.time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        orders.add(order);
        order.marketKey = market.key();
        if (type.equals("FOK") && market.available(order) < volume) {
            order.status = "Rejected";
            session.messages.add("REJ``Order " + number + " rejected: not fillable in full``" + text);
            return "Order has been sent to Trade Server.";
        }
        message(user, "NOR``Order " + number + " accepted``" + text);
        if (order.trigger > 0) {
            order.status = "Waiting";
            market.stops.add(order);
            triggerStops(market);
        } else {
            execute(market, order);
        }
        return "Order has been sent to Trade Server.";
    }

    private void execute(Market market, Market.Order order) {
        for (Market.Trade trade : market.match(order, now())) {
            trades.add(trade);
            for (Market.Order side : new Market.Order[]{trade.buy, trade.sell})
                if (side.owner != null)
                    message(users.get(side.owner), "FIL``Order " + side.number + " filled``" + (side.buy ? "BUY " : "SELL ")
                            + trade.quantity + " " + market.symbol + " @ " + Market.num(trade.price));
        }
        if (order.market && order.remaining > 0)
            order.status = order.remaining == order.quantity ? "Lapsed" : "Partly filled";
        triggerStops(market);
    }

    /** Stop-loss and MIT orders enter the book once the last price reaches their trigger. */
    private void triggerStops(Market market) {
        for (Market.Order stop : new ArrayList<>(market.stops)) {
            boolean reached = market.volume > 0 && (stop.buy == stop.type.equals("StopLoss") ? market.last >= stop.trigger : market.last <= stop.trigger);
            if (reached && market.stops.remove(stop)) {
                stop.status = "Open";
                execute(market, stop);
            }
        }
    }

    private String cancel(Session session, String number, String pin) {
        if (!session.user.pin.equals(pin))
            return "Invalid PIN";
        for (Market.Order order : orders) {
            if (order.owner.equals(session.user.id) && order.number.equals(number)) {
                Market market = markets.get(order.marketKey);
                if (order.remaining == 0 || !(market.bids.remove(order) || market.asks.remove(order) || market.stops.remove(order))) {
                    message(session.user, "CXLREJ``Cancel of order " + number + " rejected``" + order.status);
                    return "Order " + number + " cannot be cancelled: it is " + order.status.toLowerCase(Locale.ROOT) + ".";
                }
                order.status = "Cancelled";
                message(session.user, "CXL``Order " + number + " cancelled``" + order.remaining + " " + market.symbol);
                return "Order " + number + " has been cancelled.";
            }
        }
        return "Order " + number + " not found.";
    }

    private void message(User user, String text) {
        for (Session session : sessions.values())
            if (session.user == user && !session.ended)
                session.messages.add(text);
    }

    // ---- logs and exposure ----

    private String logs(Session session, String logName, String account, int page, int size) {
        if (!session.user.accounts.contains(account))
            return "^0";
        List<String> rows = new ArrayList<>();
        if (logName.equals("trade")) {
            for (Market.Trade trade : trades)
                for (Market.Order side : new Market.Order[]{trade.buy, trade.sell})
                    if (account.equals(side.account))
                        rows.add(trade.market.symbol + ";" + trade.market.market + ";" + side.number + ";" + time(trade.time) + ";" + side.side()
                                + ";" + trade.quantity + ";" + (side.buy ? trade.quantity : 0) + ";" + Market.num(side.buy ? trade.price : 0) + ";"
                                + (side.buy ? 0 : trade.quantity) + ";" + Market.num(side.buy ? 0 : trade.price));
        } else if (logName.equals("outstanding")) {
            for (Market.Order order : orders)
                if (account.equals(order.account) && order.isOpen())
                    rows.add(markets.get(order.marketKey).symbol + ";" + markets.get(order.marketKey).market + ";" + order.number + ";" + order.time
                            + ";" + order.side() + ";" + order.price + ";" + order.remaining + ";" + order.type);
        } else if (logName.equals("consolidateTrade") || logName.equals("consolidateOutstanding")) {
            Map<String, double[]> totals = new LinkedHashMap<>();
            if (logName.equals("consolidateTrade")) {
                for (Market.Trade trade : trades)
                    for (Market.Order side : new Market.Order[]{trade.buy, trade.sell})
                        if (account.equals(side.account))
                            add(totals, trade.market.market + ";" + trade.market.symbol + ";" + side.side(), trade.quantity, trade.price);
            } else {
                for (Market.Order order : orders)
                    if (account.equals(order.account) && order.isOpen())
                        add(totals, markets.get(order.marketKey).market + ";" + markets.get(order.marketKey).symbol + ";" + order.side(), order.remaining, order.price);
            }
            for (Map.Entry<String, double[]> total : totals.entrySet())
                rows.add(total.getKey() + ";" + Market.num(total.getValue()[1] / total.getValue()[0]) + ";" + (long) total.getValue()[0] + ";"
                        + Market.num(total.getValue()[1]));
        } else if (logName.equals("OpenPosition")) {
            for (Position position : positions(account).values())
                if (position.buyQuantity + position.sellQuantity + position.buyPending + position.sellPending > 0)
                    rows.add(position.row());
        } else if (logName.equals("Collateral")) {
            Account holder = accounts.get(account);
            Map<String, Position> positions = positions(account);
            for (Map.Entry<String, Long> holding : holder.holdings.entrySet()) {
                Market market = markets.get(holding.getKey() + ":REG");
                Position position = positions.getOrDefault(market.key(), new Position(market));
                long quantity = holding.getValue() + position.buyQuantity - position.sellQuantity;
                double value = quantity * market.last, haircut = 25;
                rows.add(market.symbol + ";" + quantity + ";" + position.buyQuantity + ";" + position.sellQuantity + ";" + Market.num(market.reference)
                        + ";" + Market.num(holding.getValue() * market.reference) + ";" + Market.num(market.last) + ";" + Market.num(value) + ";"
                        + Market.num(haircut) + ";" + Market.num(value * (100 - haircut) / 100) + ";" + Market.num(position.realized())
                        + ";" + Market.num((market.last - market.reference) * holding.getValue()));
            }
        } else {
            return "^0";
        }
        StringBuilder reply = new StringBuilder();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++)
            reply.append(rows.get(i)).append("|");
        return reply.append("^").append(rows.size()).toString();
    }

    private static void add(Map<String, double[]> totals, String key, long quantity, double price) {
        double[] total = totals.computeIfAbsent(key, k -> new double[2]);
        total[0] += quantity;
        total[1] += quantity * price;
    }

    private Map<String, Position> positions(String account) {
        Map<String, Position> positions = new LinkedHashMap<>();
        for (Market.Trade trade : trades)
            for (Market.Order side : new Market.Order[]{trade.buy, trade.sell})
                if (account.equals(side.account)) {
                    Position position = positions.computeIfAbsent(trade.market.key(), k -> new Position(trade.market));
                    if (side.buy) {
                        position.buyQuantity += trade.quantity;
                        position.buyValue += trade.quantity * trade.price;
                    } else {
                        position.sellQuantity += trade.quantity;
                        position.sellValue += trade.quantity * trade.price;
                    }
                }
        for (Market.Order order : orders)
            if (account.equals(order.account) && order.isOpen()) {
                Position position = positions.computeIfAbsent(order.marketKey, k -> new Position(markets.get(k)));
                if (order.buy)
                    position.buyPending += order.remaining;
                else
                    position.sellPending += order.remaining;
            }
        return positions;
    }

    private String exposure(Session session, String code) {
        Account account = accounts.get(code);
        if (account == null || !session.user.accounts.contains(code))
            return "[]";
        double openOrders = 0, positionValue = 0, realized = 0, unrealized = 0;
        for (Market.Order order : orders)
            if (code.equals(order.account) && order.isOpen())
                openOrders += order.remaining * order.price;
        for (Position position : positions(code).values()) {
            positionValue += position.net() * position.market.last;
            realized += position.realized();
            unrealized += position.unrealized();
        }
        double margin = 0.25 * (openOrders + Math.abs(positionValue));
        String[][] groups = {
                {"Cash Balance", "Value of Open Orders", "Value of Positions"},
                {money(account.cash), money(openOrders), money(positionValue)},
                {"Margin Used", "Available Margin"},
                {money(margin), money(account.cash + realized + Math.min(unrealized, 0) - margin)},
                {"Realized Profit/Loss", "Unrealized Profit/Loss"},
                {money(realized), money(unrealized)}};
        StringBuilder json = new StringBuilder("[");
        for (int g = 0; g < groups.length; g += 2) {
            json.append(g > 0 ? "," : "").append("[").append(array(groups[g])).append(",").append(array(groups[g + 1])).append("]");
        }
        return json.append("]").toString();
    }

    // ---- settings ----

    private String changePassword(User user, String current, String changed) {
        if (!user.password.equals(current))
            return "Invalid old password";
        user.password = changed;
        user.status = user.status.equals("changeBoth") ? "changePin" : user.status.equals("changePin") ? "changePin" : "active";
        return "Password changed successfully";
    }

    private String changePin(User user, Map<String, String> p) {
        String newPin = p.getOrDefault("newpin", "");
        if (!user.password.equals(p.get("password")))
            return "Invalid/Wrong Password";
        if (!user.pin.equals(p.get("oldpin")))
            return "Invalid old PIN";
        if (newPin.equals(user.pin))
            return "New PIN should be different form old PIN";
        if (!newPin.equals(p.get("confirmpin")))
            return "New PIN and confirm PIN should be same";
        user.pin = newPin;
        if (user.status.equals("changePin"))
            user.status = "active";
        return "Pin changed successfully !";
    }

    private String createPin(User user, Map<String, String> p) {
        if (p.containsKey("passcode")) {
            if (user.pinPassCode == null || System.currentTimeMillis() - user.pinPassCodeTime > PASS_CODE_LIFE)
                return "Pass Code Expire";
            if (!user.pinPassCode.equals(p.get("passcode")))
                return "Pass Code Not Matched";
            user.pin = p.getOrDefault("newpin", "");
            user.pinPassCode = null;
            return "PIN Changed";
        }
        String check = passCodeCheck(user, p.get("password"), p.get("email"), p.get("mobileno"));
        if (check != null)
            return check;
        if (user.pinPassCode != null && System.currentTimeMillis() - user.pinPassCodeTime <= PASS_CODE_LIFE && !"must".equals(p.get("type")))
            return "Last Request Not Expire";
        user.pinPassCode = send(user, "PIN pass code", newPassCode());
        user.pinPassCodeTime = System.currentTimeMillis();
        return "ALL Correct Email";
    }

    private String secondaryPassword(User user, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        if (type.equals("SecondaryChangePassword")) {
            if (!user.secondaryPassword.equals(p.get("oldPassword")))
                return "Invalid old password";
            user.secondaryPassword = p.getOrDefault("newPassword", "");
            return "Password changed successfully";
        }
        if (type.equals("SetSecondaryPassword")) {
            if (user.secPassCode == null || System.currentTimeMillis() - user.secPassCodeTime > PASS_CODE_LIFE)
                return "Pass Code Expire";
            if (!user.secPassCode.equals(p.get("passcode")))
                return "Pass Code Not Matched";
            user.secondaryPassword = p.getOrDefault("password", "");
            user.secPassCode = null;
            return "Password Changed";
        }
        String check = passCodeCheck(user, p.get("password"), p.get("email"), p.get("mobileNo"));
        if (check != null)
            return check.equals("Account Not Allocate") ? "Account Not Allocated" : check;
        if (user.secPassCode != null && System.currentTimeMillis() - user.secPassCodeTime <= PASS_CODE_LIFE && !type.equals("SecondaryMust"))
            return "Last Request Not Expire";
        user.secPassCode = send(user, "secondary password pass code", newPassCode());
        user.secPassCodeTime = System.currentTimeMillis();
        return "ALL Correct";
    }

    private static String passCodeCheck(User user, String password, String email, String mobile) {
        if (!user.password.equals(password))
            return "Password is wrong";
        if (email == null || !user.email.equalsIgnoreCase(email.trim()))
            return "Email is wrong";
        if (mobile == null || !user.mobile.equals(mobile.trim()))
            return "Mobile is wrong";
        if (user.demo)
            return "Demo User";
        if (user.accounts.isEmpty())
            return "Account Not Allocate";
        return null;
    }

    /** The mail/SMS gateway is not rebuilt: what it would send is written to the server's log. */
    private static String send(User user, String what, String secret) {
        System.out.println("[brokerd] to " + user.email + " / " + user.mobile + ": your new " + what + " is " + secret);
        user.lastSent = secret;
        return secret;
    }

    private String newSecret() {
        return "Tk" + (100000 + random.nextInt(900000));
    }

    private String newPassCode() {
        return String.valueOf(random.nextLong(100000000000L, 1000000000000L));
    }

    // ---- helpers ----

    private static long now() {
        return Long.parseLong(new SimpleDateFormat("HHmmss").format(new Date()));
    }

    private static String time(long hhmmss) {
        return String.format(Locale.US, "%02d:%02d:%02d", hhmmss / 10000, hhmmss / 100 % 100, hhmmss % 100);
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Exposure figures go out formatted as shown, e.g. 1,000,000.00. */
    private static String money(double value) {
        return String.format(Locale.US, "%,.2f", value);
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String pair(String key, String value) {
        return quote(key) + ":" + quote(value);
    }

    private static String array(String[] items) {
        StringBuilder json = new StringBuilder("[");
        for (String item : items)
            json.append(json.length() > 1 ? "," : "").append(quote(item));
        return json.append("]").toString();
    }

    static class User {
        final String id;
        final String name;
        final List<String> accounts;
        String password, pin, secondaryPassword, email, mobile, status, lastSent;
        String pinPassCode, secPassCode;
        long pinPassCodeTime, secPassCodeTime;
        long nextOrder = 1;
        boolean demo;

        /** user|id|password|pin|secondary password|e-mail|mobile|status|accounts|name */
        User(String[] f) {
            id = f[1];
            password = f[2];
            pin = f[3];
            secondaryPassword = f[4];
            email = f[5];
            mobile = f[6];
            status = f[7];
            accounts = new ArrayList<>(f[8].isEmpty() ? List.of() : Arrays.asList(f[8].split(",")));
            name = f[9];
        }

        int identifier() {
            switch (status) {
                case "locked": return 1;
                case "inactive": return 2;
                case "expired": return 3;
                case "changePassword": return 4;
                case "suspended": return 5;
                case "changePin": return 9;
                case "changeBoth": return 10;
                default: return 0;
            }
        }
    }

    static class Account {
        final String code;
        final String name;
        final double cash;
        final Map<String, Long> holdings = new LinkedHashMap<>();

        Account(String code, String name, double cash) {
            this.code = code;
            this.name = name;
            this.cash = cash;
        }
    }

    static class Session {
        final String id;
        final User user;
        final List<String> messages = new ArrayList<>();
        List<String> quotes = new ArrayList<>();
        String mbo, mbp;
        boolean ended, loggedOut;

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    /** An account's trades and open orders in one scrip. */
    static class Position {
        final Market market;
        long buyQuantity, sellQuantity, buyPending, sellPending;
        double buyValue, sellValue;

        Position(Market market) {
            this.market = market;
        }

        long net() {
            return buyQuantity - sellQuantity;
        }

        double buyAverage() {
            return buyQuantity == 0 ? 0 : buyValue / buyQuantity;
        }

        double sellAverage() {
            return sellQuantity == 0 ? 0 : sellValue / sellQuantity;
        }

        double realized() {
            long closed = Math.min(buyQuantity, sellQuantity);
            return closed == 0 ? 0 : closed * (sellAverage() - buyAverage());
        }

        double unrealized() {
            return net() > 0 ? net() * (market.last - buyAverage()) : net() < 0 ? -net() * (sellAverage() - market.last) : 0;
        }

        String row() {
            return market.symbol + ";" + net() + ";" + buyQuantity + ";" + Market.num(buyAverage()) + ";" + buyPending + ";" + sellQuantity + ";"
                    + Market.num(sellAverage()) + ";" + sellPending + ";" + Market.num(buyValue + sellValue) + ";" + Market.num(market.last) + ";"
                    + Market.num(net() * market.last) + ";" + Market.num(realized()) + ";" + Market.num(unrealized());
        }
    }
}
