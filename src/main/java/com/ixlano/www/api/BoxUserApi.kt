/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.ixlano.www.api

class BoxUserApi {

}
