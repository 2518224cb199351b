// Stand-in for the app's REST backend: accounts area of the stub server.
package server;

import org.json.JSONObject;

import static server.StubServer.fail;

class Accounts {
    static final long CODE_LIFETIME = 15 * 60000L;

    Accounts(StubServer s) {
        Store st = s.store;
        s.open("POST", "register", r -> {
            String name = r.need("name").trim(), username = r.need("username").trim().toLowerCase();
            String email = r.need("email").trim().toLowerCase(), password = r.need("password");
            if (!username.matches("[a-z0-9._]{3,30}"))
                throw fail("invalid_username", "A username may use letters, digits, '.' and '_' only.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("invalid_email", "The e-mail address is not valid.");
            if (password.length() < 6) throw fail("invalid_password", "The password needs at least 6 characters.");
            if (st.byUsername(username) != null) throw fail("username_already_exist", "This username is taken.");
            if (st.byEmail(email) != null) throw fail("email_already_exist", "This e-mail is already registered.");
            Store.User u = st.addUser(name, username, email, password, r.i("gender", 1));
            u.appVersion = r.s("appVersion", "");
            u.phoneModel = r.s("phoneModel", "");
            return signedIn(st, r, u);
        });
        s.open("POST", "login", r -> {
            String name = r.need("username").trim();
            Store.User u = name.contains("@") ? st.byEmail(name) : st.byUsername(name);
            if (u == null || !st.checkPassword(u, r.need("password")))
                throw fail("invalid_user", "Username or password is not valid.");
            if (u.suspended) throw new StubServer.Fail(200, "user_suspended", "This account is suspended.");
            return signedIn(st, r, u);
        });
        s.open("POST", "verification/send_code", r -> {
            String email = r.need("email").trim().toLowerCase();
            Store.User u = st.byEmail(email);
            if (u == null) throw fail("invalid_user", "No account uses this e-mail.");
            Store.Reset rs = new Store.Reset();
            rs.userId = u.id;
            rs.code = String.format("%06d", Store.RANDOM.nextInt(1000000));
            rs.expires = System.currentTimeMillis() + CODE_LIFETIME;
            String token = Store.random(16);
            st.resets.put(token, rs);
            st.lastCodes.put(email, rs.code);
            System.out.println("verification code for " + email + ": " + rs.code);
            return new JSONObject().put("result", new JSONObject().put("token", token));
        });
        s.open("POST", "verification/check_code", r -> {
            String token = r.need("token");
            Store.Reset rs = reset(st, token);
            if (!rs.code.equals(r.need("code").trim())) throw fail("invalid_verification_code", "The code is not right.");
            rs.checked = true;
            return new JSONObject().put("result", new JSONObject().put("token", token));
        });
        s.open("POST", "verification/reset_password", r -> {
            String token = r.need("token");
            Store.Reset rs = reset(st, token);
            if (!rs.checked) throw fail("invalid_verification_code", "The code was not verified.");
            String pw = r.need("newPassword");
            if (pw.length() < 6) throw fail("invalid_password", "The password needs at least 6 characters.");
            Store.User u = st.users.get(rs.userId);
            st.setPassword(u, pw);
            st.resets.remove(token);
            st.tokens.values().removeIf(id -> id == u.id);
            return new JSONObject().put("result", new JSONObject().put("username", u.username));
        });
        s.open("POST", "update_token", r -> {
            String token = r.need("token");
            if (r.me != null) r.me.fcm = token;
            return new JSONObject().put("update", new JSONObject().put("token", token));
        });
    }

    static JSONObject signedIn(Store st, StubServer.Req r, Store.User u) throws Exception {
        r.me = u;
        u.seen = System.currentTimeMillis();
        return new JSONObject().put("user", st.user(r, u).put("auth", st.newToken(u)));
    }

    static Store.Reset reset(Store st, String token) {
        Store.Reset rs = st.resets.get(token);
        if (rs == null || rs.expires < System.currentTimeMillis()) {
            st.resets.remove(token);
            throw fail("request_expired", "The request has expired. Ask for a new code.");
        }
        return rs;
    }
}
