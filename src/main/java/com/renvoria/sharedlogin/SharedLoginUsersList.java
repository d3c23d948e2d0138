package com.renvoria.sharedlogin;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored users list. Gson builds it through the no-argument constructor, so a list missing
 * from the JSON stays empty.
 */
public class SharedLoginUsersList {
    /**
     * An explicit JSON null still replaces this list with null.
     */
    public List<SharedLoginUser> users = new ArrayList<>();
    public List<SharedLoginUser> stubUsers = new ArrayList<>();
}
