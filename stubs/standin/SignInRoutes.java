// Stand-in for the sign-in service of the anti-addiction kit (com.velnelia.opalyer.antiaddictionkit):
// accounts (registered or random), login, real-name certification, today's holiday status and the
// kit's event reports, all kept in memory. Every reply is the envelope {"code","msg","data"} that the
// kit's BaseResult reads; code 200 is success.
package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class SignInRoutes {
    static final int OK = 200;
    static final ZoneOffset CHINA = ZoneOffset.ofHours(8);

    // Public holidays and make-up working days (weekend days worked) of 2025 and 2026.
    static final Set<LocalDate> HOLIDAYS = dates("2025-01-01", "2025-01-28/2025-02-04", "2025-04-04/2025-04-06",
            "2025-05-01/2025-05-05", "2025-05-31/2025-06-02", "2025-10-01/2025-10-08", "2026-01-01/2026-01-03",
            "2026-02-15/2026-02-23", "2026-04-04/2026-04-06", "2026-05-01/2026-05-05", "2026-06-19/2026-06-21",
            "2026-09-25/2026-09-27", "2026-10-01/2026-10-07");
    static final Set<LocalDate> WORKDAYS = dates("2025-01-26", "2025-02-08", "2025-04-27", "2025-09-28", "2025-10-11",
            "2026-01-04", "2026-02-14", "2026-02-28", "2026-05-09", "2026-09-20", "2026-10-10");

    /** An account as the service keeps it; name and ID number are never sent back. */
    public static final class Account {
        public final long uid;
        public final String loginName;
        public final String loginPassword;
        /** From the ID card; 0 until the account has a verified real name. */
        public volatile int age;
        public transient volatile String userName;
        public transient volatile String idCard;

        public Account(long uid, String loginName, String loginPassword) {
            this.uid = uid;
            this.loginName = loginName;
            this.loginPassword = loginPassword;
        }
    }

    /** The server's clock: today's holiday status, the time stamp it sends and ages come from it. */
    public volatile Clock clock = Clock.systemUTC();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final List<JsonObject> certifications = new CopyOnWriteArrayList<>();
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    private final SecureRandom random = new SecureRandom();

    public static SignInRoutes register(StandInServer server) {
        SignInRoutes routes = new SignInRoutes();
        server.route("apiuser/v1/independent/user/login", routes::login);
        server.route("apiuser/v1/independent/user/registerUser", routes::registerUser);
        server.route("apiuser/v1/independent/user/getLoginNameRandomNew", routes::randomUser);
        server.route("apiuser/v1/independent/user/getTodayIsHoliday", routes::holiday);
        server.route("apiuser/v1/independent/user/certificationUser", routes::certify);
        server.route("apitool/v1/mxcms/engine/reportedData/IndependentReportInfo", routes::report);
        return routes;
    }

    StandInServer.Reply login(StandInServer.Call call) {
        JsonObject body = call.json();
        Account account = accounts.get(text(body, "loginName"));
        if (account == null || !account.loginPassword.equals(text(body, "loginPassword"))) {
            return reply(500103, "账号或密码错误", null);
        }
        return reply(OK, "success", account);
    }

    StandInServer.Reply registerUser(StandInServer.Call call) {
        JsonObject body = call.json();
        String loginName = text(body, "loginName");
        String password = text(body, "loginPassword");
        // A random account with no real name yet is registered by giving its own password.
        Account account = accounts.get(loginName);
        if (account != null && (account.idCard != null || !account.loginPassword.equals(password))) {
            return reply(500100, "账号已存在", null);
        }
        if (loginName.isEmpty() || password.isEmpty()) {
            return reply(500102, "账号或密码不能为空", null);
        }
        int age = age(text(body, "idCard"));
        if (age < 0 || text(body, "userName").isEmpty()) {
            return reply(500107, "姓名或身份证号有误", null);
        }
        if (account == null) {
            account = new Account(nextUid.getAndIncrement(), loginName, password);
            if (accounts.putIfAbsent(loginName, account) != null) {
                return reply(500100, "账号已存在", null);
            }
        }
        account.userName = text(body, "userName");
        account.idCard = text(body, "idCard");
        account.age = age;
        return reply(OK, "success", null);
    }

    StandInServer.Reply randomUser(StandInServer.Call call) {
        Account account;
        do {
            String password = (char) ('a' + random.nextInt(26)) + String.format("%07d", random.nextInt(10_000_000));
            account = new Account(nextUid.getAndIncrement(), "yk" + (100_000_000 + random.nextInt(900_000_000)), password);
        } while (accounts.putIfAbsent(account.loginName, account) != null);
        JsonObject data = new JsonObject();
        data.addProperty("loginName", account.loginName);
        data.addProperty("loginPassword", account.loginPassword);
        return reply(OK, "success", data);
    }

    StandInServer.Reply holiday(StandInServer.Call call) {
        Instant now = clock.instant();
        LocalDate today = LocalDate.ofInstant(now, CHINA);
        JsonObject data = new JsonObject();
        data.addProperty("status", HOLIDAYS.contains(today) ? 1 : WORKDAYS.contains(today) ? 2 : 0);
        data.addProperty("timeStamp", now.toEpochMilli());
        return reply(OK, "success", data);
    }

    StandInServer.Reply certify(StandInServer.Call call) {
        JsonObject body = call.json();
        certifications.add(body);
        Account account = accounts.get(text(body, "loginName"));
        if (account == null) {
            return reply(500101, "账号不存在", null);
        }
        int age = age(text(body, "idCard"));
        if (age < 0 || text(body, "userName").isEmpty()) {
            return reply(500107, "姓名或身份证号有误", null);
        }
        account.userName = text(body, "userName");
        account.idCard = text(body, "idCard");
        account.age = age;
        return reply(OK, "success", account);
    }

    StandInServer.Reply report(StandInServer.Call call) {
        reports.add(call.json());
        return reply(OK, "success", null);
    }

    /**
     * Full years since the birth date in digits 7-14 of an 18-character ID number, by the server's
     * clock, at least 1 (the kit reads 0 as "not verified"); -1 for a malformed number or a date that
     * does not exist or has not come yet.
     */
    int age(String idCard) {
        if (!idCard.matches("\\d{17}[\\dXx]")) {
            return -1;
        }
        LocalDate today = LocalDate.ofInstant(clock.instant(), CHINA);
        try {
            LocalDate birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(today) ? -1 : Math.max(1, Period.between(birth, today).getYears());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static StandInServer.Reply reply(int code, String msg, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", StandInServer.GSON.toJsonTree(data));
        return StandInServer.Reply.json(envelope);
    }

    private static Set<LocalDate> dates(String... days) {
        Set<LocalDate> set = new HashSet<>();
        for (String day : days) {
            String[] range = day.split("/");
            LocalDate last = LocalDate.parse(range[range.length - 1]);
            for (LocalDate d = LocalDate.parse(range[0]); !d.isAfter(last); d = d.plusDays(1)) {
                set.add(d);
            }
        }
        return set;
    }
}
