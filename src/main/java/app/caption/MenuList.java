package app.caption;

public class MenuList {
}
