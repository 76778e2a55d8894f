package br.cdn.tv.br.stbnative.channel;

/**
 * An item of the configuration menu: its number, its name, whether it runs an extra operation and
 * whether closing it closes the whole menu.
 */
class Configuration {
    int number;
    String name;
    boolean extraOperation;
    boolean closesMenu;

    Configuration(int number, String name, boolean extraOperation, boolean closesMenu) {
        this.number = number;
        this.name = name;
        this.extraOperation = extraOperation;
        this.closesMenu = closesMenu;
    }
}
