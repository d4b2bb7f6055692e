/*
 * Holds the server endpoints as instance fields built from one base address, plus a helper that
 * forms a per-package path under the app's data directory; callers reach them through a lazily
 * created shared instance.
 */
package net.obvolin.helpers;

import android.content.Context;

public class Config {
    private static Config instance = null;


    /**
     * Field initializers run in declaration order, so every field below that concatenates
     * assetBaseURL must stay after this line; one placed above it would see null and build a
     * string starting with "null".
     */
    public String assetBaseURL = "https://www.app-portal.example/";
    public String loginURL = assetBaseURL + "mobile/auth/login/";
    public String authRegister= assetBaseURL + "mobile/auth/profile_register/";
    public String authRegisterOrLogin= assetBaseURL + "mobile/auth/register_or_login/";
    public String authForgetPassword= assetBaseURL + "mobile/auth/forget_password/";
    public String projectUpdateTask= assetBaseURL + "mobile/projects/tasks_update/";
    public String projectUpdateTaskCompleted= assetBaseURL + "mobile/projects/tasks_update_completed/";
    /**
     * Full address on a separate host with a fixed query string, not built from assetBaseURL, so
     * changing the base leaves this one as it is.
     */
    public String projectSaveAnswersFiles= "https://api.app-portal.example/mobile/projects/tasks_save_question_files/?debug=no";
    public String projectSaveAnswersText= assetBaseURL + "mobile/web/task-active-detail-save/";
    public String ContactUrl= assetBaseURL + "mobile/auth/contact/";
    /**
     * Removes the scheme and every slash, leaving the bare host name when the base is just scheme,
     * host and a trailing slash; a base that had a path would have its segments run together.
     */
    public String UrlDomain= assetBaseURL.replace("https://", "").replace("/","");
    public String UrlHome= assetBaseURL + "mobile/web/home/";
    public String UrlPending= assetBaseURL + "mobile/web/pending/";
    public String UrlPendingApply= assetBaseURL + "mobile/web/pending-apply/";
    public String UrlLoginUrl= assetBaseURL + "mobile/auth/login/";
    public String UrlLogut= assetBaseURL + "mobile/auth/logout/";
    public String UrlActive= assetBaseURL + "mobile/web/tasks-active/";
    public String UrlDetail= assetBaseURL + "mobile/web/task-active-detail/";
    public String UrlProfile= assetBaseURL + "mobile/web/profile/";
    public String UrlAbout= assetBaseURL + "mobile/web/about/";


    public static Config getInstance()
    {
        if(instance==null)
            instance = new Config();
        return  instance;
    }
    /**
     * Returns the app's data directory followed by /folderName/ with a trailing slash, so callers
     * can append a file name directly.
     */
    public String getDataDir(Context context, String folderName)
    {
        return  context.getApplicationInfo().dataDir + "/"+folderName+"/";
    }
}
