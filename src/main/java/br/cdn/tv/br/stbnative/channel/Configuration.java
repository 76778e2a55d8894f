package br.cdn.tv.br.stbnative.channel;

/**
 * An item of the configuration menu: its number and its name.
 */
class Configuration {
    int number;
    String name;

    Configuration(int number, String name, boolean extraOperation, boolean closesMenu) {
        this.number = number;
        this.name = name;
    }
}
