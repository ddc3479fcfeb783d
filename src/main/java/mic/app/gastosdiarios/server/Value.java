/*
 * Holds an id and a name, plus an account name that the two-argument constructor leaves empty. All
 * three are final and read through package-private getters.
 */
package mic.app.gastosdiarios.server;

/**
 * An id of the backup JSON and the name it stands for. Extras also carry the account name.
 */
class Value {
    private final int id;
    private final String name;
    private final String nameAccount;

    Value(int id, String name) {
        this(id, name, "");
    }

    Value(int id, String name, String nameAccount) {
        this.id = id;
        this.name = name;
        this.nameAccount = nameAccount;
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getNameAccount() {
        return nameAccount;
    }
}
