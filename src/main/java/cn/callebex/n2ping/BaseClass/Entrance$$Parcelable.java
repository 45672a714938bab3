/*
 * Lets an Entrance travel in an Android Parcel. write stores an identity key followed by the port
 * and ip strings, and read rebuilds the object in that same order. One IdentityCollection lives
 * for a single write or read and maps objects to integer keys. An Entrance that was already
 * written is therefore stored only as its key, and it comes back as the same instance. CREATOR is
 * what Android calls to rebuild the wrapper from a parcel.
 */
package cn.callebex.n2ping.BaseClass;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Entrance$$Parcelable
    implements Parcelable, ParcelWrapper<cn.callebex.n2ping.BaseClass.Entrance>
{

  private cn.callebex.n2ping.BaseClass.Entrance entrance$$0;

  public Entrance$$Parcelable(cn.callebex.n2ping.BaseClass.Entrance entrance$$2) {
    entrance$$0 = entrance$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$3, int flags) {
    write(entrance$$0, parcel$$3, flags, new org.parceler.IdentityCollection());
  }

  public static void write(cn.callebex.n2ping.BaseClass.Entrance entrance$$4, android.os.Parcel parcel$$5, int flags$$0, org.parceler.IdentityCollection identityMap$$0) {
    // getKey gives -1 for an object not yet seen in this parcel. Any other value means the object
    // was written earlier, so only that key is stored.
    int identity$$0 = identityMap$$0.getKey(entrance$$4);
    if (identity$$0 != -1) {
      parcel$$5.writeInt(identity$$0);
    } else {
      parcel$$5.writeInt(identityMap$$0.put(entrance$$4));
      // This order must match read: port first, then ip.
      parcel$$5.writeString(entrance$$4.port);
      parcel$$5.writeString(entrance$$4.ip);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public cn.callebex.n2ping.BaseClass.Entrance getParcel() {
    return entrance$$0;
  }

  public static final android.os.Parcelable.Creator<Entrance$$Parcelable> CREATOR = new Creator<Entrance$$Parcelable>() {

    public Entrance$$Parcelable createFromParcel(android.os.Parcel parcel$$6) {
      return new Entrance$$Parcelable(read(parcel$$6, new org.parceler.IdentityCollection()));
    }

    public Entrance$$Parcelable[] newArray(int size) {
      return new Entrance$$Parcelable[size];
    }
  };

  public static cn.callebex.n2ping.BaseClass.Entrance read(android.os.Parcel parcel$$7, org.parceler.IdentityCollection identityMap$$1) {
    cn.callebex.n2ping.BaseClass.Entrance entrance$$1;
    int identity$$1 = parcel$$7.readInt();
    if (identityMap$$1.containsKey(identity$$1)) {
      // A reserved key marks an object that is still being built, so meeting it again means the
      // objects refer to each other in a loop.
      if (identityMap$$1.isReserved(identity$$1)) {
        throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      entrance$$1 = ((cn.callebex.n2ping.BaseClass.Entrance) identityMap$$1.get(identity$$1));
    } else {
      // The new instance is reserved and stored before its fields are read, so a reference back to
      // it met while reading can find it.
      int key$$3 = identityMap$$1.reserve();
      entrance$$1 = new cn.callebex.n2ping.BaseClass.Entrance();
      identityMap$$1.put(key$$3, entrance$$1);
      entrance$$1.port = parcel$$7.readString();
      entrance$$1.ip = parcel$$7.readString();
      identityMap$$1.put(identity$$1, entrance$$1);
    }
    return entrance$$1;
  }

}
