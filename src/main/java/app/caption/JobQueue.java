package app.caption;

import java.util.ArrayList;

public class JobQueue extends ArrayList<Device> {
}
