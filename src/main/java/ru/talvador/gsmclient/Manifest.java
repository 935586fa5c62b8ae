/*
 * Holds the permission name that senders of password broadcasts need.
 */
package ru.talvador.gsmclient;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.talvador.gsmclient.permission.C2D_MESSAGE";
    }
}
