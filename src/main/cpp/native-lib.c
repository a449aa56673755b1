/* native-lib, which MainActivity loads at start: the app declares no native method, so it holds none. */
