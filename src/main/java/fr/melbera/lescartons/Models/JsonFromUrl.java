/*
 * Fetches marketplace data from a remote JSON API with Volley, turns it into model objects, and
 * posts user creation, login, thread messages and thread archiving. GET calls go through
 * callService, which reuses one lazily built queue and counts pending requests so the queue stops
 * after the last answer. Each getter then parses the body by hand through the private parsers
 * (announceTask, getUserModel, getRoom and the rest), each taking a nested JSON value as text.
 * POST calls build their own queue and stop it in their callbacks. getAnnounceByGPS filters by end
 * date through the shared mCurrentDate and mEndDate fields, and contact threads are parsed in an
 * AsyncTask.
 */
package fr.melbera.lescartons.Models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.melbera.lescartons.Models.Models.AddressModel;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.DecorationStyleModel;
import fr.melbera.lescartons.Models.Models.HeardAboutModel;
import fr.melbera.lescartons.Models.Models.LookingForModel;
import fr.melbera.lescartons.Models.Models.MessageModel;
import fr.melbera.lescartons.Models.Models.OthersItemsModel;
import fr.melbera.lescartons.Models.Models.OwnPlaceDescriptionModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.RoomTypeModel;
import fr.melbera.lescartons.Models.Models.StuffModel;
import fr.melbera.lescartons.Models.Models.StuffTypeModel;
import fr.melbera.lescartons.Models.Models.TranslationModel;
import fr.melbera.lescartons.Models.Models.UserExtraInfoModel;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Utils.VolleyMultipartRequest;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the Context and the GET queue state. Two instances never share a queue or a
 * pending count, so the count only covers requests sent through the same object.
 */
public class JsonFromUrl {

    // timeout limite de réponse
    private static final int MY_SOCKET_TIMEOUT_MS = 5000;

    /**
     * Log tag used only by the error log in createUser; postThreadMessage logs under its own tag.
     */
    private String TAG = "D_JsonFromUrl";

    /**
     * Context from the constructor, read for the preferences in apiUrl, the cache directory, the
     * connection error string, the archive Toast and the queues of postThreadMessage and
     * postArchiveThread. createUser and postUserLogin take their own context parameter instead.
     */
    private Context context;
    /**
     * Null until the first callService. After that it is reused by every GET, stopped when
     * mPendingRequests drops to zero, and started again by the next callService.
     */
    private RequestQueue mRequestQueue;
    // requêtes en cours dans mRequestQueue : la file n'est arrêtée qu'après la dernière
    private int mPendingRequests;
    /**
     * Phone time as text in the pattern dd-MM-yyyy HH:mm:ss, written by dateOfTheDay and read by
     * checkDates inside getAnnounceByGPS.
     */
    private String mCurrentDate;
    /**
     * Holds the raw end_date of the announce being checked, then dateToComparableFormat replaces
     * it with the reformatted value or an empty string. It is shared across loop iterations, so
     * every announce must go through both steps before checkDates reads it.
     */
    private String mEndDate;


    /**
     * Only stores the context; no queue or request exists until a service method is called.
     */
    public JsonFromUrl(Context context){

        this.context = context;

    }

    // adresse de l'API, lue dans les réglages ("Settings"/"apiUrl")
    private String apiUrl(){

        // Read again on every call, so a changed preference applies from the next request on.
        // Endpoint names are appended directly, so a stored value such as ".../api/" needs its
        // trailing slash: "stuffTypes" becomes ".../api/stuffTypes".
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("apiUrl", "https://www.marketplace.example/api/");
    }

    /****************************************************************
    * appel du service VOLLEY, envoi et réception du nessages de
    * requete json

     * interface<String> réponse sous forme de String
     ************************************************************************/
    private void callService(String url, final ServiceListener serviceListener){

        // Cache l'adresse de données dans le cache
        if(mRequestQueue ==null){

            // A disk cache of 1024*1024 = 1,048,576 bytes in the app cache directory. It is
            // created only with the queue, so one instance keeps a single cache however many
            // requests it sends.
            Cache disqueCache = new DiskBasedCache(context.getCacheDir(), 1024*1024);
            // Creation d'un réseau et de ses dépendances
            Network network = new BasicNetwork(new HurlStack());
            // Creation d'une file d'attente
            mRequestQueue = new RequestQueue(disqueCache, network);
        }

        // Started on every call because a response that drove the pending count to zero has
        // stopped the queue. Without this restart, a request added after that stop would sit in
        // the queue with no dispatcher to run it.
        mRequestQueue.start();

        // The constructor without a method argument makes a GET request whose body is delivered as
        // a String.
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The listener runs first, then the count goes down. With two calls in
                        // flight the count goes 2 to 1 after the first answer and the queue keeps
                        // running; at 1 to 0 after the second it is stopped. Volley delivers these
                        // callbacks on the main thread, so the counter is only changed there.
                        serviceListener.onResult(response);
                        if (--mPendingRequests == 0) mRequestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The error path decrements too. Without it a failed request would keep
                        // the count above zero and the queue would never be stopped.
                        serviceListener.onError(error);
                        if (--mPendingRequests == 0) mRequestQueue.stop();
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Every GET carries a Basic Authorization header built from a fixed user:password
                // string. NO_WRAP keeps the Base64 text on one line, because a line break inside a
                // header value would corrupt the header.
                Map<String, String > headers = new HashMap<>();
                String credentials= "<API_USERNAME>:<API_PASSWORD>";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);

                return headers;
            }
        };

        // Each attempt waits up to MY_SOCKET_TIMEOUT_MS, with Volley's default retry count and
        // backoff multiplier. With the defaults of one retry and a multiplier of 1, the first try
        // gets 5000 ms and the retry 5000 + 5000 × 1 = 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Counted before add so the request is included before any of its callbacks can decrement
        // the count.
        mPendingRequests++;
        mRequestQueue.add(stringRequest);

    }

    /****************************************************************
     * OBTENTION DES TYPES DE CARTIONS
     ******************************************************************
     * interface qui lance les instructions en cas de retour positif
     * ou d'erreur de la part de l'API.
     * En cas de succès fournis une liste de @StuffTypeModel
     * lors de la récupération des annonces
     *
     * return une liste d'objets @StuffTypeModel
     ************************************************************************/
    public void getStuffTypes(final StuffTypesListener stuffTypesListener){

        callService(apiUrl() + "stuffTypes", new ServiceListener() {
            @Override
            public void onResult(String result) {

                try {

                    // The body must be a JSON array. Any other text throws here and reaches the
                    // listener as a VolleyError wrapping the JSONException.
                    final JSONArray jsonArray = new JSONArray(result);
                    List<StuffTypeModel> stuffTypeModelList = new ArrayList<>();

                    for( int i = 0 ; i < jsonArray.length(); i++ ) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Each element is turned back into text and mapped by Gson onto
                            // StuffTypeModel by field name. getStuffType reads the same model
                            // field by field instead.
                            Gson gson = new Gson();
                            Type type = new TypeToken<StuffTypeModel>() {}.getType();
                            stuffTypeModelList.add(gson.fromJson(String.valueOf(jsonObject), type));

                    }

                    // An empty array still reaches onResult, with an empty list rather than an
                    // error.
                    stuffTypesListener.onResult(stuffTypeModelList);

                } catch (JSONException e) {

                    e.printStackTrace();
                    // One unreadable element discards the whole list; the caller gets only the
                    // error, never the elements read before it.
                    stuffTypesListener.onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {

                stuffTypesListener.onError(error);
            }
        });
    }
    /****************************************************************
     * OBTENTION DES ANNONCES PAR GPS
     ******************************************************************
     * interface qui lance les instructions en cas de retour positif
     * ou d'erreur de la part de l'API.
     * En cas de succès fournis une liste de @listeToSendToMainActivity
     * lors de la récupération des annonces
     *
     * return une liste d'objets @listeToSendToMainActivity

     * l'API nous retourne une liste d'objets au format JSON
     * chacun possede un nom d'objet : "announceResult"
     * la variable @announceInJson possède le JSONObjet de l'annonce
     *
     ************************************************************************/
    public void getAnnounceByGPS(String gps, final AnnounceByGPSListener announceByGPSListener){


        // The gps text is appended to the path as given, with no URL encoding.
        callService(apiUrl() + "announcebygpsforapp/" + gps, new ServiceListener() {
            @Override
            public void onResult(String result) {

                // Favorites and the other announces are collected apart so the favorites can be
                // placed first in the final list.
                final List<AnnounceModel> announceListFavoris = new ArrayList<>();
                final List<AnnounceModel> announceListNormal = new ArrayList<>();
                final List<AnnounceModel> listeToSendToMainActivity = new ArrayList<>();

                try {

                    final JSONArray jsonArray = new JSONArray(result);

                    for( int i = 0 ; i < jsonArray.length(); i++ ) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each array entry wraps its announce under "announceResult". An entry
                        // without it throws, which ends the loop, but the announces already sorted
                        // are still delivered because the catch falls through to the check below.
                        JSONObject announceInJson = jsonObject.getJSONObject("announceResult");

                                // announceTask never returns null. A badly formed announce comes
                                // back partly filled, and its end date may then be absent.
                                AnnounceModel announceModel = announceTask(announceInJson);
                                // Order matters: the raw end date goes into mEndDate,
                                // dateToComparableFormat rewrites it, and dateOfTheDay refreshes
                                // mCurrentDate for each announce before checkDates compares the
                                // two.
                                mEndDate = announceModel.getEnd_date();

                                // comparaison des dates en format comparable
                                dateToComparableFormat(mEndDate);
                                // la comparaison de la date de fin vis à vis de la date du téléphone
                                // retourne un boolean
                                dateOfTheDay();
                                // Only announces whose end date is still ahead of the phone time
                                // are kept. A past end date, or one that could not be read and
                                // became empty, makes checkDates return false and drops the
                                // announce.
                                if(checkDates(mCurrentDate, mEndDate)){

                                    if(announceModel.isFavorite()){
                                        announceListFavoris.add(announceModel);

                                    } else{
                                        announceListNormal.add(announceModel);
                                    }
                                }
                            }

                } catch (JSONException e) {
                    // A parse error is only printed; control continues to the emptiness check with
                    // whatever was collected.
                    e.printStackTrace();
                }

                // Reached with an empty array, with all announces expired, or when the first entry
                // fails to parse. All three give the same fixed message.
                if(announceListNormal.isEmpty() && announceListFavoris.isEmpty() ){
                    announceByGPSListener.onError("Aucune annonce n'a été trouvée");

                    // place les annonces favorites en début de liste
                } else{
                // Favorites first, then the others, each group in the order the API sent them.
                listeToSendToMainActivity.addAll(announceListFavoris);
                listeToSendToMainActivity.addAll(announceListNormal);
                announceByGPSListener.onResult(listeToSendToMainActivity);
                }

            }
            @Override
            public void onError(VolleyError error) {

                // The caller receives the VolleyError as text, not the error object.
                announceByGPSListener.onError(error.toString());
            }
        });
    }
    /****************************************************************
     * OBTENTION DES ANNONCES SEULES
     ******************************************************************
     * @param announceInJson un JSONObject sans son nom.
     * Possède des JSONObjects imbriqués
     *
     * transformation du JSONObject en @AnnounceModel
     ************************************************************************/
    private AnnounceModel announceTask(JSONObject announceInJson){

            AnnounceModel announce = new AnnounceModel();

            // The first required key that is absent or of the wrong type throws and stops every
            // later step, so the fields set before it stay and the rest keep their defaults. Keys
            // checked with has() are optional; a key present with a JSON null value passes has(),
            // and getString then yields "null".
            try {

                // informations directes
                announce.setId(announceInJson.getInt("id"));
                announce.setName(announceInJson.getString("name"));
                announce.setDescription(announceInJson.getString("description"));
                announce.setFavorite(announceInJson.getBoolean("favorite"));
                announce.setRating(announceInJson.getInt("rating"));
                announce.setReference(announceInJson.getString("reference"));
                announce.setStatus(announceInJson.getInt("status"));
                announce.setEnd_date(announceInJson.getString("end_date"));
                announce.setCreated_at(announceInJson.getString("created_at"));
                announce.setUpdated_at(announceInJson.getString("updated_at"));

                if(announceInJson.has("preferred_visit_date")){

                    announce.setPreferred_visit_date(announceInJson.getString("preferred_visit_date"));
                }

                // L'adresse
                String address = announceInJson.getString("address");
                // getString on a nested object returns its JSON text, which Gson then maps onto
                // AddressModel by field name.
                Type addressType = new TypeToken<AddressModel>() {}.getType();
                announce.setAddress(new Gson().fromJson(address, addressType));

                // ajout de la chambre principal
                if(announceInJson.has("room")){

                // The main room is passed as JSON text to getRoom, which fills its room type and
                // stuffs as well.
                String element = announceInJson.getString("room");
                announce.setRoom(getRoom(element));
                }
                // ajout des chambres annexes
                if(announceInJson.has("rooms")){

                // Additional rooms are a JSON array text; getOtherRooms builds each one through
                // getRoom.
                String roomsAnnexe = announceInJson.getString("rooms");
                announce.setRooms(getOtherRooms(roomsAnnexe));
                }

                // ajout des données de création
                if(announceInJson.has("created_by")){

                // The creator goes through getUserModel, which may parse that user's own announces
                // with announceTask again. The depth of this recursion follows the nesting the
                // JSON actually contains.
                String creator = announceInJson.getString("created_by");
                announce.setCreated_by(getUserModel(creator));
                }

                if(announceInJson.has("updated_by")){

                    String updator = announceInJson.getString("updated_by");
                    announce.setUpdated_by(getUserModel(updator));
                }

                // ajout autres objets
                announce.setOther_items(getOtherItems(announceInJson.getString("other_items")));



            } catch (JSONException e) {
                // other_items is read with no has() check, so if it is absent the error lands here
                // after every earlier field was set. The caller still receives the partly filled
                // announce.
                e.printStackTrace();
            }
            return announce;

    }
    /****************************************************************
     * OBTENTION AUTRES OBJETS DANS LES ANNONCES
     ******************************************************************
     * @param element un JSONArray sous forme de chaine.
     *
     * @return List<OthersItemsModel> autres objets de l'annonce
     ************************************************************************/
    private List<OthersItemsModel> getOtherItems(String element) {

        // Returns an empty list for an empty array or for unreadable text. If the failure happens
        // mid-array, the items parsed before it are kept.
        List<OthersItemsModel> othersItemsModelList = new ArrayList<>();

        try {

            JSONArray otherItemsInJson = new JSONArray(element);
            for ( int i = 0; i<otherItemsInJson.length(); i++){

                OthersItemsModel othersItemsModel = new OthersItemsModel();
                JSONObject jsonObject = otherItemsInJson.getJSONObject(i);

                // getString turns a numeric id into text, so 12 becomes "12" and parses back to
                // 12. Text that is not an integer raises NumberFormatException, which the
                // JSONException catch below does not handle.
                othersItemsModel.setId(Integer.parseInt(jsonObject.getString("id")));
                othersItemsModel.setTitle(jsonObject.getString("title"));
                othersItemsModel.setBuy_date(jsonObject.getString("buy_date"));
                othersItemsModel.setCreated_at(jsonObject.getString("created_at"));
                othersItemsModel.setUpdated_at(jsonObject.getString("updated_at"));

                othersItemsModelList.add(othersItemsModel);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return othersItemsModelList;
    }

    /****************************************************************
     * OBTENTION UTILISATEUR
     ******************************************************************
     * @param element un JSONObject encodé en chaine.
     *
     * @return UserModel un JSONObject encodé en @UserModel
     * et ses JSONObjects imbriqués
     ************************************************************************/
    private UserModel getUserModel(String element) {

        // Always returns a model, never null. For "{}" the first getString("id") throws and every
        // field stays at its default.
        UserModel userModel =new UserModel();

        try {

            JSONObject userInJson = new JSONObject(element);

            // Same id handling as getOtherItems: the value is read as text and parsed as an int.
            userModel.setId(Integer.parseInt(userInJson.getString("id")));
            userModel.setUsername(userInJson.getString("username"));
            userModel.setUsername_canonical(userInJson.getString("username_canonical"));
            userModel.setEmail(userInJson.getString("email"));
            userModel.setEmail_canonical(userInJson.getString("email_canonical"));
            userModel.setEnabled(userInJson.getBoolean("enabled"));
            // The password value from the response is copied into the model as is.
            userModel.setPassword(userInJson.getString("password"));

            if(userInJson.has("last_login")){

            userModel.setLast_login(userInJson.getString("last_login"));}

            // Roles are set to null here and are never read from the JSON.
            userModel.setRoles(null);
            userModel.setCivility(userInJson.getString("civility"));
            userModel.setFirstname(userInJson.getString("firstname"));
            userModel.setLastname(userInJson.getString("lastname"));
            userModel.setOptin_partenaires(userInJson.getBoolean("optin_partenaires"));
            userModel.setOptin_les_cartons(userInJson.getBoolean("optin_les_cartons"));
            userModel.setCgv_validation(userInJson.getBoolean("cgv_validation"));
            userModel.setBirthdate(userInJson.getString("birthdate"));
            userModel.setCity(userInJson.getString("city"));

            // Each nested announce goes through announceTask. That method may call getUserModel
            // again for its own created_by and updated_by.
            if(userInJson.has("announces")){

                List<AnnounceModel> announceModelList = new ArrayList<>();

                // Has its own catch, so a broken announces array still stores the list parsed so
                // far and lets picture_name, extra_info and the dates below be read.
                try {

                    JSONArray announcesInJson = new JSONArray(userInJson.getString("announces"));
                    for (int p = 0; p < announcesInJson.length(); p++) {

                        JSONObject announceInJson = announcesInJson.getJSONObject(p);
                        announceModelList.add(announceTask(announceInJson));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                userModel.setAnnounces(announceModelList);

            }

            if(userInJson.has("picture_name")){

               userModel.setPicture_name(userInJson.getString("picture_name"));
            }

            // extra_info is optional and, when present, is parsed by getUserExtraInfo from its
            // JSON text.
            if(userInJson.has("extra_info")){

               userModel.setExtra_info(getUserExtraInfo(userInJson.getString("extra_info")));
            }

            // Both dates are required. If either is absent, the exception comes after every other
            // field has been filled.
            userModel.setCreated_at(userInJson.getString("created_at"));
            userModel.setUpdated_at(userInJson.getString("updated_at"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userModel;
    }

    /****************************************************************
     * INFORMATIONS COMMUNES UTILISATEUR
     ******************************************************************
     * @param element un JSONObject encodé en chaine.
     *
     * @return UserExtraInfoModel des informations supplémentaires
     ************************************************************************/
    private UserExtraInfoModel getUserExtraInfo(String element) {

        // Reads four optional sections in a fixed order: decoration_style, heard_about,
        // looking_for, own_place_description. They share one try, so a failure in one section
        // skips every section after it.
        UserExtraInfoModel userExtraInfo = new UserExtraInfoModel();

        try {

            JSONObject userExtraInfoInJson = new JSONObject(element);

            // id is required. Without it none of the sections are read.
            userExtraInfo.setId(userExtraInfoInJson.getInt("id"));

            // The model is created even when the key is absent, but it is attached only inside the
            // has() branch, so an absent section leaves the field unset.
            DecorationStyleModel decorationStyle = new DecorationStyleModel();

            if(userExtraInfoInJson.has("decoration_style")){

            String decorationStyleInJson = userExtraInfoInJson.getString("decoration_style");
            JSONObject DecorationStyleJS = new JSONObject(decorationStyleInJson);
            decorationStyle.setId(DecorationStyleJS.getInt("id"));
            decorationStyle.setCurrent_locale(DecorationStyleJS.getString("current_locale"));
            decorationStyle.setDefault_locale(DecorationStyleJS.getString("default_locale"));
            decorationStyle.setTranslations(getTranslation(DecorationStyleJS.getString("translations")));

                userExtraInfo.setDecoration_style(decorationStyle);

            }

            HeardAboutModel heardAbout = new HeardAboutModel();

            if(userExtraInfoInJson.has("heard_about")){

                String heardAboutInJson = userExtraInfoInJson.getString("heard_about");
                JSONObject heardAboutJS = new JSONObject(heardAboutInJson);
                heardAbout.setId(heardAboutJS.getInt("id"));
                // heard_about reads its locales with optString, so absent locales become ""
                // instead of aborting. The other three sections use getString, where the same
                // absence ends the parsing.
                heardAbout.setCurrent_locale(heardAboutJS.optString("current_locale"));
                heardAbout.setDefault_locale(heardAboutJS.optString("default_locale"));
                heardAbout.setTranslations(getTranslation(heardAboutJS.getString("translations")));

                userExtraInfo.setHeard_about(heardAbout);

            }

            LookingForModel lookingFor = new LookingForModel();

            if(userExtraInfoInJson.has("looking_for")){

                String lookingForInJson = userExtraInfoInJson.getString("looking_for");
                JSONObject lookingForJS = new JSONObject(lookingForInJson);
                lookingFor.setId(lookingForJS.getInt("id"));
                lookingFor.setCurrent_locale(lookingForJS.getString("current_locale"));
                lookingFor.setDefault_locale(lookingForJS.getString("default_locale"));
                lookingFor.setTranslations(getTranslation(lookingForJS.getString("translations")));

                userExtraInfo.setLooking_for(lookingFor);

            }

            OwnPlaceDescriptionModel ownPlaceDescription = new OwnPlaceDescriptionModel();

            if(userExtraInfoInJson.has("own_place_description")){

                String ownPlaceDescriptionInJson = userExtraInfoInJson.getString("own_place_description");
                JSONObject ownPlaceDescriptionJS = new JSONObject(ownPlaceDescriptionInJson);
                ownPlaceDescription.setId(ownPlaceDescriptionJS.getInt("id"));
                ownPlaceDescription.setCurrent_locale(ownPlaceDescriptionJS.getString("current_locale"));
                ownPlaceDescription.setDefault_locale(ownPlaceDescriptionJS.getString("default_locale"));
                ownPlaceDescription.setTranslations(getTranslation(ownPlaceDescriptionJS.getString("translations")));

                userExtraInfo.setOwn_place_description(ownPlaceDescription);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userExtraInfo;
    }
    /****************************************************************
     * CREATION D'UN UTILISATEUR
     ******************************************************************
     * @param context le context en cours
     *                ainsi que toutes les variables en string pour un form Post
     * @param createUserListener appel de l'interface
     *
     * appel de la @VolleyMultipartRequest nécessaire à l'envoi d'images
     ************************************************************************/

    public void createUser(final Context context , final byte[] mBytes, final String mCivility,
                           final String mFirstName,final String mLastName, final String mUserEmail,
                           final String mPassword, final String mBirthDate , final String mCity,
                           final UserCreationPostListener createUserListener){

        // A new queue is built from the given context on each call and stopped in whichever
        // callback runs. It is separate from the GET queue and its pending count.
        final RequestQueue queue = Volley.newRequestQueue(context);

        // A multipart POST to the createUser endpoint, so form fields and the optional image
        // travel in one body.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,

                apiUrl() + "createUser", new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {

                // The raw NetworkResponse is passed on unread; the caller decides what its status
                // and body mean.
                createUserListener.onSuccess(response);
                queue.stop();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Exception occurred
                createUserListener.onError(error);
                // Logs the cause message when the error has a cause, otherwise the error itself.
                Log.d(TAG, "onErrorResponse: getCause"
                        + (error.getCause() != null ? error.getCause().getMessage() : error));
                queue.stop();

            }
        }){

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params =  new HashMap<>();

                params.put("civility",mCivility);
                params.put("firstname",mFirstName);
                params.put("lastname",mLastName);
                params.put("email",mUserEmail);
                // The email is sent both as email and as username, so the account name always
                // equals the address.
                params.put("username",mUserEmail);
                params.put("password",mPassword);
                params.put("birthdate",mBirthDate);
                params.put("city",mCity);

                // With no image bytes the pictureName field is put with a null value; with bytes
                // it names the file "avatar.jpeg".
                if(mBytes==null){
                    params.put("pictureName", null);
                } else {

                    params.put("pictureName","avatar.jpeg");
                }

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {

                Map<String, DataPart> params = new HashMap<>();

                // Returning null means the request carries no file part. Otherwise the bytes go
                // under the same "pictureName" key, typed image/jpeg.
                if(mBytes==null){
                    return null;
                } else {

                    params.put("pictureName", new DataPart("avatar.jpeg", mBytes, "image/jpeg"));

                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Same Basic Authorization header as callService, built from the same fixed
                // string.
                Map<String, String > headers = new HashMap<>();
                String credentials= "<API_USERNAME>:<API_PASSWORD>";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
                }
            };
        queue.add(volleyMultipartRequest);
    }
    /****************************************************************
     * OBTENTION DE LA SALLE PRINCIPALE
     ******************************************************************
     * @param element un JSONObject sous forme de chaine.
     *
     * return une objet @RoomModel de la chambre principal
     ************************************************************************/
    private RoomModel getRoom(String element) {

        // Always returns a model. The first absent required key leaves the fields after it unset,
        // and getOtherRooms reuses this parser for every additional room.
        RoomModel roomModel = new RoomModel();

        try {

            JSONObject roomInJson = new JSONObject(element);
            roomModel.setId(roomInJson.getInt("id"));
            roomModel.setReference(roomInJson.getString("reference"));
            roomModel.setPicture_name(roomInJson.getString("picture_name"));
            roomModel.setUpdated_at(roomInJson.getString("updated_at"));
            roomModel.setCreated_at(roomInJson.getString("created_at"));

            // room_main is the only optional field here. getInt also accepts numeric text or a
            // double.
            if(roomInJson.has("room_main")){

            roomModel.setRoom_main(roomInJson.getInt("room_main"));

            }
            // room_type is parsed before stuffs, so a broken room type also leaves the stuffs
            // unset.
            roomModel.setRoom_type(getRoomType(roomInJson.getString("room_type")));
            roomModel.setStuffs(getStuffs(roomInJson.getString("stuffs")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomModel;
    }
    /****************************************************************
     * OBTENTION DES CARTONS DANS LES ANNONCES
     ******************************************************************
     * @param element un JSONArray sous forme de chaine.
     *
     * return une liste d'objets @StuffModel de la salle
     ************************************************************************/
    private List<StuffModel> getStuffs(String element) {

        // Items are added only once all their fields are read. On the first failure the list built
        // so far is returned.
        List<StuffModel> stuffModelList = new ArrayList<>();

        try {

            JSONArray stuffsInJson = new JSONArray(element);
            for ( int i = 0; i<stuffsInJson.length(); i++){

                JSONObject stuffInJson = stuffsInJson.getJSONObject(i);
                StuffModel stuffModel= new StuffModel();

                stuffModel.setId(stuffInJson.getInt("id"));
                stuffModel.setCreated_at(stuffInJson.getString("created_at"));
                stuffModel.setUpdated_at(stuffInJson.getString("updated_at"));
                stuffModel.setDescription(stuffInJson.getString("description"));
                stuffModel.setPos_x(stuffInJson.getDouble("pos_x"));
                stuffModel.setPos_y(stuffInJson.getDouble("pos_y"));
                // getInt coerces a double such as 12.5 to 12 and accepts numeric text such as
                // "12"; pos_x and pos_y are kept as doubles.
                stuffModel.setPrice(stuffInJson.getInt("price"));
                stuffModel.setReference(stuffInJson.getString("reference"));
                stuffModel.setState(stuffInJson.getInt("state"));
                stuffModel.setSold(stuffInJson.getBoolean("sold"));
                // The type is a nested object read field by field by getStuffType.
                stuffModel.setType(getStuffType(stuffInJson.getString("type")));

                stuffModelList.add(stuffModel);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stuffModelList;
    }
    /****************************************************************
     * OBTENTION DU STUFFTYPE
     ******************************************************************
     * @param element un JSONObject sous forme de chaine.
     *
     * return une objet @StuffTypeModel de type de l'objet
     ************************************************************************/
    private StuffTypeModel getStuffType(String element) {

        // Parent and children are set to null and never read from the JSON. The four age values
        // are read as doubles.
        StuffTypeModel stuffTypeModel= new StuffTypeModel();

        try {

            JSONObject jsonObject = new JSONObject(element);

            stuffTypeModel.setId(jsonObject.getInt("id"));
            stuffTypeModel.setAge_under1(jsonObject.getDouble("age_under1"));
            stuffTypeModel.setAge2_3(jsonObject.getDouble("age2_3"));
            stuffTypeModel.setAge4_6(jsonObject.getDouble("age4_6"));
            stuffTypeModel.setAge_over10(jsonObject.getDouble("age_over10"));
            stuffTypeModel.setCreated_at(jsonObject.getString("created_at"));
            stuffTypeModel.setUpdated_at(jsonObject.getString("updated_at"));
            stuffTypeModel.setCurrent_locale(jsonObject.getString("current_locale"));
            stuffTypeModel.setDefault_locale(jsonObject.getString("default_locale"));
            stuffTypeModel.setParent(null);
            stuffTypeModel.setChildren(null);
            // Translations come last, so a failure earlier in this object leaves them unset.
            stuffTypeModel.setTranslations(getTranslation(jsonObject.getString("translations")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stuffTypeModel;
    }
    /****************************************************************
     * OBTENTION DU ROOMTYPE
     ******************************************************************
     * @param element un JSONObject sous forme de chaine.
     *
     * return une objet @RoomTypeModel du type de la salle
     ************************************************************************/
    private RoomTypeModel getRoomType(String element) {

        RoomTypeModel roomTypeModel = new RoomTypeModel();

        try {

            // Same shape as getStuffType without the age values: id, dates, the two locales and
            // the translations list.
            JSONObject jsonObject = new JSONObject(element);

            roomTypeModel.setId(jsonObject.getInt("id"));
            roomTypeModel.setCreated_at(jsonObject.getString("created_at"));
            roomTypeModel.setUpdated_at(jsonObject.getString("updated_at"));
            roomTypeModel.setCurrent_locale(jsonObject.getString("current_locale"));
            roomTypeModel.setDefault_locale(jsonObject.getString("default_locale"));
            roomTypeModel.setTranslations(getTranslation(jsonObject.getString("translations")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomTypeModel;
    }
    /****************************************************************
     * OBTENTION DE LA TRANSLATION
     ******************************************************************
     * @param element un JSONArray sous forme de chaine.
     *
     * return une liste d'objets @TranslationModel pour chaque langue
     ************************************************************************/
    private List<TranslationModel> getTranslation(String element) {

        // Builds one model per entry, each with an id, locale and name. An unreadable array gives
        // an empty list; a failure mid-array keeps the entries read before it.
        List<TranslationModel> translationModelList = new ArrayList<>();

        try {

            JSONArray translations = new JSONArray(element);
            for ( int i = 0; i<translations.length(); i++) {

                JSONObject jsonObject = translations.getJSONObject(i);
                TranslationModel translationModel = new TranslationModel();

                translationModel.setId(jsonObject.getInt("id"));
                translationModel.setLocale(jsonObject.getString("locale"));
                translationModel.setName(jsonObject.getString("name"));

                translationModelList.add(translationModel);
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return translationModelList;
    }
    /****************************************************************
     * OBTENTION S'il y en a, les chambres annexes
     ******************************************************************
     * @param element un JSONArray sous forme de chaine.
     *
     * return une liste d'objets @RoomModel si annexe(s)
     ************************************************************************/
    private List<RoomModel> getOtherRooms(String element) {

        List<RoomModel> otherRooms = new ArrayList<>();

        try {

            JSONArray roomsAnnexeArray = new JSONArray(element);

            for (int j = 0; j < roomsAnnexeArray.length(); j++){

                JSONObject roomsAnnexeObject = roomsAnnexeArray.getJSONObject(j);
                // Each element is turned back into JSON text because getRoom parses from a string.
                otherRooms.add(getRoom(roomsAnnexeObject.toString()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return otherRooms;
    }
    /****************************************************************
     * SI UTILISATEUR DEJA INSCRIT
     ******************************************************************
     *
     * @param useremail email de verification
     * @param userListener retourne le @UserModel si l'email renseigné
     *                     fut trouvé dans l'API
     ************************************************************************/
    public void getUserByEmail(String useremail, final UserListener userListener) {

        // The email is appended to the path without URL encoding.
        callService(apiUrl() + "userbyemail/" + useremail, new ServiceListener() {
            @Override
            public void onResult(String result) {

                UserModel userModel = null;

                try {
                    // seul un objet JSON est lu ({} pour un email inconnu) : une réponse illisible est une erreur
                    new JSONObject(result);
                    userModel = getUserModel(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For a readable object such as "{}", getUserModel returns a model with every
                // field at its default, and that model still goes to onResult.
                if (userModel!=null){

                    userListener.onResult(userModel);

                } else{

                    // The caller gets the localized connection error string, not the parse
                    // exception.
                    userListener.onError(context.getString(R.string.connection_erreur));

                }
            }

            @Override
            public void onError(VolleyError error) {

                userListener.onError(error.toString());
            }
        });
    }
    /****************************************************************
     * Obtention du fil de discussion BUYER
     ******************************************************************
     *
     * @param userId DE l'utilisateur
     * @param contactThreadBuyerListener retourne une liste
     *                                   @ContactThreadModel si l'utilisateur
     *                                   possède des discussions
     ************************************************************************/
    public void getThreadBuyer(int userId, final ContactThreadBuyerListener contactThreadBuyerListener){

        // Parsing is handed to contactThread, which builds the thread list on a background task
        // and calls back on the main thread.
        callService(apiUrl() + "contactthreadbybuyerId/" +userId, new ServiceListener() {
            @Override
            public void onResult(String result) {

                // appel la méthode contactThread
                // json mis en string est envoyé pour cette méthode.
                // ainsi que l'interface
                contactThread(result, new ContactThreadListener() {
                    @Override
                    public void onResult(List<ContactThreadModel> contacts) {

                        // contacts is null when the body is not a readable array, because
                        // ContactThreadTask returns null on a JSONException.
                        contactThreadBuyerListener.onResult(contacts);
                    }

                    // ContactThreadTask only ever calls onResult, so this method is never invoked.
                    @Override
                    public void onError(String error) {

                    }
                });

            }

            @Override
            public void onError(VolleyError error) {

                contactThreadBuyerListener.onError(error);
            }
        });
    }
    /****************************************************************
     * Obtention du fil de discussion SELLER
     ******************************************************************
     *
     * @param privateUserId DE l'utilisateur
     * @param contactThreadSellerListener retourne une liste
     *                                   @ContactThreadModel si l'utilisateur
     *                                   possède des discussions
     ************************************************************************/
    public void getThreadSeller(int privateUserId, final ContactThreadSellerListener contactThreadSellerListener){

        // Same flow as getThreadBuyer, but for the seller-side endpoint and listener.
        callService(apiUrl() + "contactthreadbysellerId/" + privateUserId, new ServiceListener() {
            @Override
            public void onResult(String result) {

                contactThread(result, new ContactThreadListener() {
                    @Override
                    public void onResult(List<ContactThreadModel> contacts) {

                        contactThreadSellerListener.onResult(contacts);
                    }

                    @Override
                    public void onError(String error) {

                    }
                });

            }

            @Override
            public void onError(VolleyError error) {

                contactThreadSellerListener.onError(error);
            }
        });

    }

    /****************************************************************
     * CONNEXION UTILISATEUR
     ******************************************************************
     * Savoir si les inputs connexion sont bon
     * @param userModel ainsi que l'objet
     * @param context context utilisé pour la file de requêtes
     * @param useremail identifiant email
     * @param password et le password de l'utilisateur
     ************************************************************************/
    public void postUserLogin(final UserModel userModel, Context context, final String useremail,
                          final String password, final LoginListener loginListener){

        // Uses the context parameter, not the field, to build a one-off queue that is stopped in
        // either callback.
        final RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                apiUrl() + "loginuser",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The body is not read. Any answer Volley treats as success returns the
                        // same userModel that was passed in.
                        loginListener.onSuccess(userModel);
                        queue.stop();

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loginListener.onError(error);
                        queue.stop();
                    }

                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params =  new HashMap<>();
                // The API expects these form names; useremail and userpassword differ from the
                // email and password names used by createUser.
                params.put("useremail", useremail);
                params.put("userpassword", password);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String > headers = new HashMap<>();

                String credentials= "<API_USERNAME>:<API_PASSWORD>";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);

                return headers;
            }
        };

        queue.add(stringRequest);
    }
    /****************************************************************
     * ENVOI DE MESSAGE - DANS UNE DISCUSSION EXISTANTE
     ******************************************************************
     *
     * @param announceId DE l'annonce
     * @param buyerId DE l'acheteur
     * @param userId DE l'utilisateur qui envoi le message
     * @param message le texte du message
     ************************************************************************/
    public void postThreadMessage(final int announceId, final int buyerId,
                                  final int userId, final String message,
                                  final PostThreadMessageListener postThreadMessageListener){

        // Built from the field context; one queue per message, stopped in either callback.
        final RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                apiUrl() + "postthreadmessage",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The body is ignored; the caller only learns that the post succeeded.
                        postThreadMessageListener.onSuccess();
                        queue.stop();

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The listener gets no detail; the error is only logged under the "Volley"
                        // tag.
                        postThreadMessageListener.onError();
                        Log.e("Volley", "error :"+error);
                        queue.stop();

                    }

                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params =  new HashMap<>();
                // Ids are sent as decimal text, so 42 becomes "42".
                params.put("announceId", String.valueOf(announceId));
                params.put("buyerId",String.valueOf(buyerId));
                params.put("userId", String.valueOf(userId));
                params.put("message", message);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String > headers = new HashMap<>();

                String credentials= "<API_USERNAME>:<API_PASSWORD>";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);

                return headers;
            }
        };

        queue.add(stringRequest);
    }
    /****************************************************************
     * SUPPRESSION / ARCHIVE DE MESSAGE
     ******************************************************************
     *
     * @param threadid DU message a archiver
     * @param userid DE l'utilisateur demnandeur
     ************************************************************************/
    public void postArchiveThread(final int threadid, final int userid,
                                  final ArchiveThreadListener archiveThreadListener){

        final RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                apiUrl() + "archivethread",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Success carries no data; the body is ignored.
                        archiveThreadListener.onSuccess();
                        queue.stop();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        archiveThreadListener.onError();
                        // The Toast uses the field context and shows the error text. It runs in
                        // the Volley callback, which is on the main thread.
                        Toast.makeText(context, ""+error, Toast.LENGTH_SHORT).show();
                        queue.stop();

                    }

                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params =  new HashMap<>();
                // The thread id and the requesting user id go as decimal text under threadId and
                // userId.
                params.put("threadId", String.valueOf(threadid));
                params.put("userId",String.valueOf(userid));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String > headers = new HashMap<>();

                String credentials= "<API_USERNAME>:<API_PASSWORD>";
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Authorization", auth);

                return headers;
            }
        };

        queue.add(stringRequest);
    }
    /****************************************************************
     * appel des object
     ******************************************************************
     * @param result le JSONArray des discussions sous forme de chaine
     * @param contactThreadListener reçoit la liste d'objets
     *
     * envoi result à la classe @ContactThreadTask
     ******************************************************************/
    private void contactThread(String result, ContactThreadListener contactThreadListener){

        // A new task is needed per call, because an AsyncTask instance can run only once.
        new ContactThreadTask(contactThreadListener).execute(result);

    }
    /****************************************************************
     * transformation en objet @ContactThreadModel
     ******************************************************************
     * transforme en tâche de fond le JSONArray reçu en liste
     * de @ContactThreadModel, transmise à @ContactThreadListener
     * (null en cas d'erreur de lecture)
     ******************************************************************/
    private class ContactThreadTask extends AsyncTask<String , Integer,
            List<ContactThreadModel>>{

        private ContactThreadListener mListener;

        public ContactThreadTask(ContactThreadListener mListener){

            this.mListener = mListener;
        }

        @Override
        protected List<ContactThreadModel> doInBackground(String... params) {

            // Stays null if the array itself cannot be read, so the listener can tell that case
            // apart from an empty list.
            List<ContactThreadModel> contacts = null;

            try {
                JSONArray jsonArray = new JSONArray(params[0]);

                contacts = new ArrayList<>();
                for(int i = 0; i<jsonArray.length(); i++ ){

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ContactThreadModel thread = new ContactThreadModel();

                    // Si l'utilisateur est actif alors ajout dans la liste
                    String createBy = jsonObject.getString("created_by");
                    // The creator is parsed first because its enabled flag decides whether the
                    // thread is kept. A thread whose creator is not enabled is skipped before any
                    // of its other fields are read.
                    thread.setCreated_by(getUserModel(createBy));

                    if(thread.getCreated_by().isEnabled()) {

                        thread.setId(jsonObject.getInt("id"));

                        // The three read markers are optional. updated_at uses optString, so its
                        // absence gives "" rather than an exception.
                        if(jsonObject.has("seller_read_at")){

                            thread.setSeller_read_at(jsonObject.getString("seller_read_at"));
                        }

                        if(jsonObject.has("buyer_read_at")){

                           thread.setBuyer_read_at(jsonObject.getString("buyer_read_at"));
                        }

                        if(jsonObject.has("archived_at")){

                            thread.setArchived_at(jsonObject.getString("archived_at"));
                        }

                        thread.setCreated_at(jsonObject.getString("created_at"));
                        thread.setUpdated_at(jsonObject.optString("updated_at"));

                        // messages is required and must be an array. Each message parses both its
                        // creator and its updater through getUserModel.
                        JSONArray messages = jsonObject.getJSONArray("messages");
                        List<MessageModel> messageModels = new ArrayList<>();

                            for (int p = 0; p < messages.length(); p++) {

                                JSONObject jsonObjectMessage = messages.getJSONObject(p);
                                MessageModel messageModel= new MessageModel();

                                messageModel.setId(jsonObjectMessage.getInt("id"));
                                messageModel.setMessage(jsonObjectMessage.getString("message"));
                                messageModel.setCreated_at(jsonObjectMessage.getString("created_at"));
                                messageModel.setUpdated_at(jsonObjectMessage.getString("updated_at"));

                                String creator = jsonObjectMessage.getString("created_by");
                                messageModel.setCreated_by(getUserModel(creator));

                                String updator = jsonObjectMessage.getString("updated_by");
                                messageModel.setUpdated_by(getUserModel(updator));

                                messageModels.add(messageModel);


                            }

                            thread.setMessages(messageModels);

                            // The announce is passed to announceTask as an object directly,
                            // without a round trip through text.
                            JSONObject announceInJson = jsonObject.getJSONObject("announce");
                            thread.setAnnounce(announceTask(announceInJson));

                            String buyer = jsonObject.getString("buyer");
                            thread.setBuyer(getUserModel(buyer));

                            String updator = jsonObject.getString("updated_by");
                            thread.setUpdated_by(getUserModel(updator));

                            contacts.add(thread);
                        }
                    }

                } catch (JSONException e) {
                        e.printStackTrace();
                        // Any JSONException discards every thread built so far, including complete
                        // ones, and the listener receives null.
                        contacts = null;
                    }
                return contacts;
                }

        @Override
        protected void onPostExecute(List<ContactThreadModel> results) {

            // onPostExecute runs on the main thread, so the listener can touch views.
            mListener.onResult(results);
        }
    }

    /****************************************************************
     * Interfaces
     ******************************************************************/

    public interface UserListener{

        void onResult (UserModel user);
        void onError(String error);

    }
    /**
     * Raw callback of callService: onResult gets the body text and onError the Volley error. Each
     * public getter wraps it to parse or convert.
     */
    public interface ServiceListener{

        void onResult (String result);
        void onError(VolleyError error);
    }
    /**
     * Used only between the thread getters and ContactThreadTask; onResult may receive null.
     */
    public interface ContactThreadListener{

        void onResult (List<ContactThreadModel> contacts);
        void onError(String error);
    }
    public interface ContactThreadBuyerListener{

        void onResult (List<ContactThreadModel> contacts);
        void onError(VolleyError error);
    }
    public interface ContactThreadSellerListener{

        void onResult (List<ContactThreadModel> contacts);
        void onError(VolleyError error);
    }
    public interface UserAnnounceListener{

        void onResult (UserModel user);
        void onError(String error);

    }
    public interface StuffTypesListener {

        void onResult (List<StuffTypeModel> stufftype);
        void onError(VolleyError error);

    }
    /**
     * onError receives text: either the fixed no-announce message or the VolleyError turned into a
     * string.
     */
    public interface AnnounceByGPSListener {

        void onResult (List<AnnounceModel> announceList);
        void onError(String error);

    }
    /**
     * onSuccess receives the unparsed NetworkResponse from the multipart POST.
     */
    public interface UserCreationPostListener {

        void onSuccess(NetworkResponse response);
        void onError (VolleyError error);

    }

    /**
     * Both callbacks take no arguments; only success or failure is reported.
     */
    public interface PostThreadMessageListener {

        void onSuccess();
        void onError ();
    }

    /**
     * onSuccess returns the model the caller passed to postUserLogin, not data from the response.
     */
    public interface LoginListener {

        void onSuccess(UserModel userModel);
        void onError (VolleyError error);

    }

    public interface ArchiveThreadListener {

        void onSuccess();
        void onError ();

    }

    /****************************************************************
     * Date du jour
     ******************************************************************
     * enregistre la date en cours du téléphone dans @mCurrentDate
     ************************************************************************/
    public void dateOfTheDay(){

        // HH is the 24-hour clock. The time uses the device default time zone, and the text drops
        // milliseconds, so comparisons work to the second.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        Date actualDate = new Date();

        mCurrentDate = dateFormat.format(actualDate);
    }
    /****************************************************************
     * Date de fin d'annonce
     ******************************************************************
     * @param endDate le format de la date ne collant pas
     *                avec les dates du téléphone,
     * la date reformatée est enregistrée dans @mEndDate
     ************************************************************************/
    private void dateToComparableFormat(String endDate){

        // The input pattern holds exactly 19 characters. For a 25-character end_date, removing the
        // last six keeps the first 19, which is what it parses. Any offset in the dropped tail is
        // ignored, so the time is read in the device zone.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
        DateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);

        // suppression des 6 derniers caractères (une date absente ou trop courte reste vide)
        String dateToFormat = endDate != null && endDate.length() > 6 ? endDate.substring(0,endDate.length()-6) : "";
        Date date = null;

        try {
            // A value shorter than 7 characters has become "" and fails here, leaving date null.
            date = inputFormat.parse(dateToFormat);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // une date illisible donne une date de fin vide : checkDates écarte l'annonce
        mEndDate = date != null ? outputFormat.format(date) : "";
    }
    /****************************************************************
     * Comparaison des dates ...
     ******************************************************************
     * @param currentDate du téléphone,
     * @param endDate format comparable
     *
     * @return true si la date du téléphone précède la date de fin
     *
     ************************************************************************/
    private static boolean checkDates(String currentDate, String endDate){

        // Both strings are parsed back with the same pattern that wrote them, so only values
        // produced by dateOfTheDay and dateToComparableFormat compare meaningfully.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        // Stays false when either string fails to parse, for example an empty end date, so
        // unreadable dates drop the announce.
        boolean isBefore = false;

        try {
            // before is strict: an end date equal to the current second gives false, so the
            // announce is dropped.
            isBefore = inputFormat.parse(currentDate).before(inputFormat.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isBefore;
    }
}
