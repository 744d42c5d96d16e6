package fr.melbera.lescartons.Singletons;

import android.content.Context;

import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.UserModel;

import java.util.Observable;

public class UserSingleton extends Observable {

    private volatile static UserSingleton sInstance;
    /**
     * The model is static, so it outlives destroy() and is shared by any later instance.
     */
    private static UserModel mUserModel = new UserModel();

    /**
     * On recupere ou on cree une nouvelle instance du singleton.
     */
    public static UserSingleton getUserSingletonInstance() {
        // Double-checked creation. sInstance is volatile and is read once into a local on the fast
        // path.
        UserSingleton result = sInstance;

        if (result == null) {
            synchronized (UserSingleton.class) {
                result = sInstance;
                if (result == null) {
                    sInstance = result = new UserSingleton();
                }
            }
        }

        return result;
    }

    private UserSingleton() {
    }

    /**
     * On charge l'utlisateur a partir de l'email.
     *
     * @param email    email de l'utilisateur.
     * @param context  contexte requis.
     * @param listener on notifie l'appelant de l'avancement.
     */
    public void loadUser(String email, Context context, final UserListener listener) {
        JsonFromUrl jsonFromUrl = new JsonFromUrl(context);
        jsonFromUrl.getUserByEmail(email, new JsonFromUrl.UserListener()
        {
            @Override
            public void onResult(UserModel userModel)
            {
                // The stored model is replaced before the listener runs, so getUserModel already
                // returns the new user inside the callback.
                mUserModel = userModel;
                listener.onResult(userModel);
            }

            @Override
            public void onError(String error)
            {
                listener.onError(error);
            }
        });
    }

    /**
     * On definit l'utilisateur depuis un userModel present en parametre.
     *
     * @param userModel a definir.
     */
    public void setUserModel(UserModel userModel) {
        mUserModel = userModel;
    }

    /**
     * Getter de l'utilisateur depuis l'instance du singleton.
     */
    public UserModel getUserModel() {
        return mUserModel;
    }

    /**
     * On s'assure de detruire l'instance du singleton.
     */
    public static void destroy() {
        // The next call creates a new instance. The stored user model is kept.
        sInstance = null;
    }

    /**
     * Listener utilisateur.
     */
    public interface UserListener {
        void onResult(UserModel userModel);
        void onError(String error);
    }

}
