/*
 * Keeps a notice session for one device and talks to a JSON backend. Login stores a validated
 * token record sealed with an Android Keystore AES-GCM key, and every later call reads and
 * revalidates that record before sending it as a bearer token. Claimed events are checked field by
 * field and their audio is fetched. A sealed "played" receipt ties a notice id and claim to the
 * session owner and device, and ack refuses to run without one. Public methods lock the instance
 * and then the static STATE monitor. Every failure surfaces as an IOException carrying one of four
 * fixed messages.
 */
package com.syderix.livekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.GCMParameterSpec;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Session-bound notice backend. Every byte received from the network is hostile. */
public final class NoticeClient {
  private static final String ENDPOINT = "https://notices.example/api/mobile/";
  /**
   * Keystore alias for the AES key that seals both stored records.
   */
  private static final String KEY = "syderix.mobile.notices.v1";
  /**
   * JSON_LIMIT and AUDIO_LIMIT cap response bytes in request; BODY_LIMIT caps request bodies in
   * bytes and the voice token in characters.
   */
  private static final int JSON_LIMIT = 16 * 1024, BODY_LIMIT = 8192, AUDIO_LIMIT = 2 * 1024 * 1024;
  /**
   * Static, so every instance serializes on the same monitor around the shared preferences file.
   */
  private static final Object STATE = new Object();
  private final SharedPreferences prefs;
  /**
   * No cookies, redirects or automatic retries, so a 3xx reaches the interceptor below as an error
   * instead of being followed.
   */
  private final OkHttpClient transport = new OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES)
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS).addNetworkInterceptor(c -> {
      // Only 200 and 401 pass through; any other status closes the response and becomes a
      // StatusFailure carrying the code, which ack inspects for 409.
      Response r = c.proceed(c.request()); if(r.code()==200||r.code()==401) return r;
      int s=r.code(); r.close(); throw new StatusFailure(s);
    }).build();
  private boolean continuation;      // Set while requesting a continuation voice token.
  private String completionSession;  // In-memory copy of the session token that may record playback.

  /**
   * Primes completionSession from a stored record that still decrypts and validates; any failure,
   * including expiry, leaves it null so rememberPlayed refuses until login, claim or audio sets
   * it.
   */
  public NoticeClient(Context ctx) {
    prefs = ctx.getApplicationContext().getSharedPreferences("notice_session_v1", Context.MODE_PRIVATE);
    synchronized(STATE){
      try{JSONObject a=auth(); if(a!=null) completionSession=a.getString("token");}catch(Exception ignored){}
    }
  }

  /**
   * The caller's password array is always wiped on return, on success or failure, so it must not
   * be reused afterwards.
   */
  public synchronized void login(String email, char[] password) throws IOException {
    synchronized(STATE){
    byte[] body=null;
    try {
      // Email must be at most 254 characters, contain @, and hold no whitespace or control
      // characters anywhere.
      if(email==null||email.length()>254||!email.contains("@")||email.trim().isEmpty()) throw invalid();
      for(int i=0;i<email.length();i++) if(Character.isWhitespace(email.charAt(i))||Character.isISOControl(email.charAt(i))) throw invalid();
      if(password==null||password.length==0||password.length>1024) throw invalid();
      // Rejects broken UTF-16: a high surrogate must be followed by a low one, and a lone low
      // surrogate or a trailing high surrogate fails.
      for(int i=0;i<password.length;i++) {
        if(Character.isHighSurrogate(password[i])) {
          if(++i==password.length||!Character.isLowSurrogate(password[i])) throw invalid();
        } else if(Character.isLowSurrogate(password[i])) throw invalid();
      }
      body = new JSONObject().put("email", email).put("password", new String(password)).toString().getBytes(StandardCharsets.UTF_8);
      // The token is null here, so a 401 from login is not treated as session expiry in request
      // and surfaces as a StatusFailure instead.
      JSONObject response = json(request("login", body, null, false));
      validateAuth(response);
      // Sealing happens only after validateAuth passes, so a bad login response leaves any earlier
      // stored record untouched.
      String sealed = seal("auth", response);
      // On a failed commit the in-memory session is dropped and a removal is attempted before the
      // storage error is raised.
      if(!prefs.edit().putString("auth", sealed).commit()) {
        completionSession=null;
        prefs.edit().remove("auth").commit();
        throw storage();
      }
      // Set last, so completionSession only names a token whose record was committed.
      completionSession = response.getString("token");
    } catch (Exception e) { throw safe(e); }
    finally {
      if(password != null) Arrays.fill(password, '\0');
      if(body != null) Arrays.fill(body, (byte) 0);
    }
    }
  }

  /**
   * True only when the stored record decrypts, has the exact field set and is not past its expiry;
   * any error counts as signed out.
   */
  public synchronized boolean authenticated(){synchronized(STATE){try{return auth()!=null;}catch(Exception e){return false;}}}
  public synchronized void logout() throws IOException {
    // Server logout is best effort and its failures are swallowed; the finally block always drops
    // the session and both stored records, and only a failed commit is reported.
    synchronized(STATE){try{JSONObject a=auth(); if(a!=null) request("logout", "{}".getBytes(StandardCharsets.UTF_8), a.getString("token"), false);}catch(Exception ignored){}
    finally{completionSession=null; if(!prefs.edit().remove("auth").remove("played").commit()) throw storage();}}
  }

  /**
   * Returns the server response itself: a Boolean enabled plus either null or one fully validated
   * event.
   */
  public synchronized JSONObject claim() throws IOException {
    synchronized(STATE){try{
      JSONObject r=call("claim", new JSONObject());
      fields(r, "enabled", "event"); if(!(r.get("enabled") instanceof Boolean)) throw invalid();
      if(!r.isNull("event")){
        if(!(r.get("event") instanceof JSONObject)) throw invalid(); event(r.getJSONObject("event"));
        // An event delivered while notices are reported disabled is rejected; otherwise the
        // current token becomes the one allowed to record playback.
        if(!r.getBoolean("enabled")) throw invalid(); completionSession=token();
      }
      return r;
    }catch(Exception e){throw safe(e);}}
  }

  public synchronized void setEnabled(boolean enabled) throws IOException {
    synchronized(STATE){try{
      JSONObject r=call("preferences", new JSONObject().put("enabled", enabled));
      fields(r, "enabled");
      // The server must echo the requested value, so answering true to a request for false fails.
      if(!(r.get("enabled") instanceof Boolean) || r.getBoolean("enabled") != enabled) throw invalid();
    }catch(Exception e){throw safe(e);}}
  }

  public synchronized String artifactToken() throws IOException {
    synchronized(STATE){try{return token();}catch(Exception e){throw safe(e);}
  }}

  public synchronized JSONObject voiceToken() throws IOException {
    synchronized(STATE){try{
      JSONObject r=call("voice-token", new JSONObject());
      // Exactly four fields; the token may be up to BODY_LIMIT characters.
      fields(r, "token", "url", "room", "ttl"); text(r, "token", BODY_LIMIT);
      // The URL must equal one fixed value exactly, so another host or an added trailing slash is
      // rejected.
      if(!text(r, "url", 256).equals("wss://voice.example")) throw invalid();
      text(r, "room", 256); if(!(r.get("ttl") instanceof Number)) throw invalid();
      // ttl must be a positive whole number: 600 passes, while 1.5, 0, -3 and NaN fail.
      double ttl=r.getDouble("ttl"); if(!Double.isFinite(ttl)||ttl<=0||ttl!=Math.rint(ttl)) throw invalid();
      return r;
    }catch(Exception e){throw safe(e);}}
  }

  public synchronized JSONObject continuationToken() throws IOException {
    // request only honours the flag for the voice-token path, and finally clears it even when the
    // call fails.
    continuation=true; try{return voiceToken();}finally{continuation=false;}
  }

  public synchronized void ack(JSONObject event) throws IOException {
    synchronized(STATE){try{
      JSONObject ids=ids(event), previous=receipt(), current=auth();
      // A receipt from rememberPlayed must exist for this exact id and claim and belong to the
      // current owner and device, so an ack cannot precede recorded playback or cross sessions.
      if(previous==null || current==null || !same(previous, ids, "id", "claim") || !same(previous, current, "owner", "device")) throw invalid();
      try{ sendAck(ids); }catch(StatusFailure e){
        // Only a 409 may be repaired: re-claim the same notice, store the new receipt and ack once more.
        if(e.status != 409) throw e;
        // claim re-enters both monitors, which Java allows, and refreshes completionSession; the
        // re-claimed notice must still be present and enabled.
        JSONObject fresh=claim(); if(!fresh.getBoolean("enabled") || fresh.isNull("event")) throw invalid();
        // Only the id must match, since the claim is expected to change; the receipt is rewritten
        // with the new claim before the second and final ack, whose failure propagates.
        JSONObject repeated=fresh.getJSONObject("event"); if(!same(previous, repeated, "id")) throw invalid();
        saveReceipt(ids(repeated).put("owner", current.getString("owner")).put("device", current.getString("device")));
        sendAck(ids(repeated));
      }
    }catch(Exception e){throw safe(e);}}
  }

  public synchronized byte[] audio(JSONObject event) throws IOException {
    synchronized(STATE){try{
      JSONObject ids=ids(event);
      // Both values are URL-encoded, so characters such as & or = inside them stay inside their
      // own parameter.
      String path="audio?id=" + URLEncoder.encode(ids.getString("id"), "UTF-8")
        + "&claim=" + URLEncoder.encode(ids.getString("claim"), "UTF-8");
      // completionSession changes only after the bytes arrive, so a failed download leaves it as
      // it was.
      String session=token(); byte[] audio=request(path, null, session, true); completionSession=session; return audio;
    }catch(Exception e){throw safe(e);}}
  }

  /**
   * A first receipt may be written freely, but an existing one can only be rewritten with the same
   * notice, claim, owner and device.
   */
  public synchronized void rememberPlayed(JSONObject event) throws IOException {
    synchronized(STATE){try{
      JSONObject a=auth(), previous=receipt(), played=ids(event);
      // The stored token must be the one last confirmed by login, claim, audio or the constructor,
      // so a session replaced since then cannot record playback.
      if(a==null || !a.getString("token").equals(completionSession)) throw invalid();
      if(previous != null && (!same(previous, played, "id", "claim") || !same(previous, a, "owner", "device"))) throw invalid();
      saveReceipt(played.put("owner", a.getString("owner")).put("device", a.getString("device")));
    }catch(Exception e){throw safe(e);}}
  }

  public synchronized JSONObject played() throws IOException {
    // Exposes only id and claim, not owner and device; any read or validation failure is reported
    // as a storage error.
    synchronized(STATE){try{JSONObject r=receipt(); if(r!=null)r=ids(r); return r;}catch(Exception e){throw storage();}}
  }
  public synchronized void clearPlayed() throws IOException {
    // Dropping the receipt makes a later ack fail until playback is recorded again.
    synchronized(STATE){if(!prefs.edit().remove("played").commit()) throw storage();}
  }

  /**
   * Returns null when no receipt is stored; otherwise exactly id, claim, owner and device, each a
   * valid bounded string.
   */
  private JSONObject receipt()throws Exception{JSONObject r=open("played");if(r!=null){fields(r,"id","claim","owner","device");ids(r);text(r,"owner",256);text(r,"device",256);}return r;}
  /**
   * On a failed commit the previous sealed string, or its absence, is written back before the
   * storage error; that restore's own result is not checked.
   */
  private void saveReceipt(JSONObject receipt)throws Exception{String old=prefs.getString("played",null); if(!prefs.edit().putString("played",seal("played",receipt)).commit()){if(old==null) prefs.edit().remove("played").commit(); else prefs.edit().putString("played",old).commit(); throw storage();}}
  /**
   * A missing field makes getString throw rather than return false.
   */
  private static boolean same(JSONObject a, JSONObject b, String... names) throws Exception {for(String n: names) if(!a.getString(n).equals(b.getString(n))) return false; return true;}

  /**
   * The reply must be exactly one field ok holding Boolean true; the string "true" or any extra
   * field fails.
   */
  private void sendAck(JSONObject ids)throws Exception{JSONObject r=call("ack", ids); fields(r,"ok"); if(!Boolean.TRUE.equals(r.get("ok"))) throw invalid();}
  private JSONObject call(String path, JSONObject body) throws Exception {
    return json(request(path, body.toString().getBytes(StandardCharsets.UTF_8), token(), false));
  }
  /**
   * No stored record yields the session-expired message, while an expired or corrupt record fails
   * inside auth, in both cases before any network traffic.
   */
  private String token() throws Exception {JSONObject a=auth(); if(a==null) throw new IOException("Notice session expired. Sign in again."); return a.getString("token");}
  private JSONObject auth() throws Exception {JSONObject r=open("auth"); if(r!=null) validateAuth(r); return r;}
  /**
   * Runs on the login response and on every read, so a record whose expiry passes stops working
   * without any server call.
   */
  private static void validateAuth(JSONObject r) throws Exception {
    fields(r,"token","owner","device","expires"); String t=text(r,"token",2048);
    // Token characters must be printable ASCII from ! to ~, keeping spaces and control bytes out
    // of the Authorization header.
    for(int i=0;i<t.length();i++) if(t.charAt(i)<=32||t.charAt(i)>126) throw invalid(); text(r,"owner",256); text(r,"device",256);
    if(!(r.get("expires") instanceof Number)) throw invalid(); double e=r.getDouble("expires");
    // expires is seconds since the epoch: with the clock at 999.5 s, 1000 passes and 999 fails.
    if(!Double.isFinite(e)||e<=System.currentTimeMillis()/1000d) throw invalid();
  }
  /**
   * Builds a fresh object holding only the validated id and claim, so no other event field is sent
   * or stored.
   */
  private static JSONObject ids(JSONObject event) throws Exception {
    return new JSONObject().put("id", text(event, "id", 256)).put("claim", text(event, "claim", 256));
  }
  /**
   * Exactly seven fields; source and status must each be one of the listed values.
   */
  private static void event(JSONObject e) throws Exception {
    fields(e,"id","source","status","session","execution","claim","text");
    ids(e);
    String src=text(e,"source",32), status=text(e,"status",32);
    if((!src.equals("hermes")&&!src.equals("opencode"))||(!status.equals("complete")&&!status.equals("error")&&!status.equals("cancelled"))) throw invalid();
    text(e,"session",256); text(e,"execution",256); text(e,"text",2048);
  }
  /**
   * Requires a real JSON string, not a number coerced by getString, that is non-blank, at most
   * limit UTF-16 units, free of control characters and with intact surrogate pairs.
   */
  private static String text(JSONObject r, String n, int limit) throws Exception {
    if(r == null || !(r.get(n) instanceof String)) throw invalid();
    String s=r.getString(n); if(s.trim().isEmpty() || s.length() > limit) throw invalid();
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      if(Character.isISOControl(c)) throw invalid();
      if(Character.isHighSurrogate(c)) { if(++i==s.length()||!Character.isLowSurrogate(s.charAt(i))) throw invalid(); }
      else if(Character.isLowSurrogate(c)) throw invalid();
    }
    return s;
  }
  private static void fields(JSONObject r, String... names) throws Exception {
    // An exact key set: the count must match and every name must be present, so one extra or
    // missing key fails.
    if(r == null || r.length() != names.length) throw invalid();
    for(String name: names) if(!r.has(name)) throw invalid();
  }

  private byte[] request(String path, byte[] body, String token, boolean audio) throws IOException {
    try {
      // Notice, preference, ack and audio paths go to the voice host; login, logout and anything
      // else go to ENDPOINT.
      String url=(path.equals("voice-token")||path.equals("claim")||path.equals("ack")||path.equals("preferences")||path.startsWith("audio?"))
        ? "https://voice.example/trial/api/mobile/"+path : ENDPOINT+path;
      Request.Builder b=new Request.Builder().url(url).header("Accept", audio ? "audio/mpeg" : "application/json");
      if(token!=null) b.header("Authorization", "Bearer " + token);
      if(continuation&&path.equals("voice-token")) b.header("X-Voice-Continuation","1");
      if(body!=null){
        if(body.length>BODY_LIMIT) throw invalid(); // Request bodies are size-bounded.
        b.post(new RequestBody(){public MediaType contentType(){return MediaType.get("application/json; charset=utf-8");}
          public long contentLength(){return body.length;} public boolean isOneShot(){return true;}
          public void writeTo(BufferedSink sink)throws IOException{sink.write(body);}});
      }
      try (Response response = transport.newCall(b.build()).execute()) {
        // A 401 on an authenticated call clears the session in memory and storage and raises the
        // session-expired message; without a token a 401 becomes a StatusFailure.
        int s=response.code(); if(s==401&&token!=null){completionSession=null; if(!prefs.edit().remove("auth").commit())throw storage(); throw new IOException("Notice session expired. Sign in again.");} if(s!=200) throw new StatusFailure(s);
        // Compares only the media type before any parameter, ignoring case, so "application/json;
        // charset=utf-8" passes and "text/plain" fails.
        String type=response.header("Content-Type"); if(type==null || !type.split(";", 2)[0].trim().equalsIgnoreCase(audio?"audio/mpeg":"application/json")) throw invalid();
        // A declared length over the limit fails early; an unknown length of -1 passes and the
        // loop enforces the cap.
        int limit=audio?AUDIO_LIMIT:JSON_LIMIT; ResponseBody rb=response.body(); if(rb==null || rb.contentLength() > limit) throw invalid();
        try (InputStream in=rb.byteStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
          // Fails before the chunk that would exceed the cap: with limit 16384 and 14336 bytes
          // read, a 4096-byte chunk fails because only 2048 remain.
          byte[] part=new byte[4096]; for(int n; (n=in.read(part))!=-1;){ if(n > limit-out.size()) throw invalid(); out.write(part, 0, n); }
          if(out.size()==0) throw invalid(); return out.toByteArray();
        }
      }
    } catch (Exception e) { throw safe(e); }
  }

  private static JSONObject json(byte[] data) throws Exception {
    // Malformed UTF-8 throws instead of being replaced, and safe turns that into the invalid-data
    // error.
    String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(data)).toString();
    // Strict parse first: reject lenient syntax and trailing content that JSONTokener would accept.
    try(android.util.JsonReader reader=new android.util.JsonReader(new java.io.StringReader(text))){
      reader.setLenient(false); if(reader.peek()!=android.util.JsonToken.BEGIN_OBJECT) throw invalid();
      reader.skipValue(); if(reader.peek()!=android.util.JsonToken.END_DOCUMENT) throw invalid();
    }
    // After the strict check JSONTokener builds the object; nextClean returns 0 only at end of
    // input, so nothing may follow.
    JSONTokener tokener=new JSONTokener(text); Object value=tokener.nextValue();
    if(!(value instanceof JSONObject) || tokener.nextClean()!=0) throw invalid();
    return (JSONObject) value;
  }

  /**
   * Creates the AES-256 GCM key on first use with provider-chosen IVs; later calls load the same
   * key.
   */
  private javax.crypto.SecretKey key() throws Exception {
    java.security.KeyStore ks=java.security.KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    if(!ks.containsAlias(KEY)) {
      javax.crypto.KeyGenerator kg=javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
      kg.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).setRandomizedEncryptionRequired(true).build());
      kg.generateKey();
    }
    return (javax.crypto.SecretKey) ks.getKey(KEY, null);
  }
  /**
   * Output is Base64 of the 12-byte IV followed by ciphertext and tag; purpose is authenticated
   * data, so a blob sealed as "auth" fails to open as "played".
   */
  private String seal(String purpose, JSONObject value) throws Exception {
    byte[] plain=value.toString().getBytes(StandardCharsets.UTF_8);
    try {
      javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/GCM/NoPadding"); c.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
      // open assumes a 12-byte IV prefix, so any other length is refused.
      byte[] iv=c.getIV(); if(iv.length!=12) throw storage();
      c.updateAAD(purpose.getBytes(StandardCharsets.UTF_8)); byte[] encrypted=c.doFinal(plain);
      return Base64.encodeToString(java.nio.ByteBuffer.allocate(iv.length+encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
    } finally { Arrays.fill(plain, (byte) 0); }
  }
  private JSONObject open(String purpose) throws Exception {
    String encoded=prefs.getString(purpose, null); if(encoded==null) return null;
    if(encoded.length()>32*1024) throw storage();
    byte[] data=Base64.decode(encoded, Base64.NO_WRAP);
    // 29 is 12 IV bytes plus the 16-byte tag plus at least one ciphertext byte.
    if(data.length<29) throw storage();
    javax.crypto.Cipher c=javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
    c.init(javax.crypto.Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
    c.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
    // A tampered blob, wrong purpose or unusable key makes this throw, and callers report it as an
    // error.
    byte[] plain=c.doFinal(data, 12, data.length-12);
    try { return json(plain); } finally { Arrays.fill(plain, (byte) 0); }
  }
  private static IOException invalid(){return new IOException("Invalid notice data. Sign in again or try later.");}
  private static IOException storage(){return new IOException("Cannot read or save notice session. Sign out and sign in again.");}
  /**
   * Lets through only StatusFailure and the four fixed messages; every other exception, including
   * those from the JSON, crypto and HTTP libraries, becomes the invalid-data error.
   */
  private static IOException safe(Exception e){
    if(e instanceof StatusFailure) return (StatusFailure)e;
    if(e instanceof IOException && e.getMessage() != null) {
      String m = e.getMessage();
      if(m.equals("Notice session expired. Sign in again.")
          || m.equals("Notice request failed. Try again later.")
          || m.equals("Invalid notice data. Sign in again or try later.")
          || m.equals("Cannot read or save notice session. Sign out and sign in again.")) {
        return (IOException)e;
      }
    }
    return invalid();
  }
  /**
   * Carries the HTTP status for ack's 409 repair while showing only the generic request-failed
   * message.
   */
  private static final class StatusFailure extends IOException{final int status;StatusFailure(int status){super("Notice request failed. Try again later."); this.status=status;}}
}
