package unnamed;

public final class Maps {
    // A HashMap grows past three quarters of its capacity.
    public static int mapCapacity(int size) {
        return (int) Math.ceil(size / 0.75);
    }
}
