/*
 * Converts each UserRow into a User with the library's convert, leaving out the id field, which
 * User has no field for. The implicit Address-to-Place conversion lets the address List become a
 * Vector of Place.
 */
import com.github.privotec.convertible._

object Example {
  case class Address(street: String, city: String)
  case class Place(city: String, street: String)
  case class UserRow(id: Long, name: String, email: Option[String], addresses: List[Address])
  case class User(name: String, email: String, addresses: Vector[Place])

  implicit val toPlace: Address => Place = convert[Address, Place](_)

  /**
   * With this policy a None email becomes null in the User, so Bob's row converts without
   * throwing.
   */
  @UnwrapOptionPolicyOrNull
  def toUser(row: UserRow): User = convert[UserRow, User](row)

  def main(args: Array[String]): Unit = {
    val rows = List(
      UserRow(1, "Ann", Some("ann@example.org"), List(Address("Main St 1", "Springfield"))),
      UserRow(2, "Bob", None, Nil))
    rows.map(toUser).foreach(println)
  }
}
